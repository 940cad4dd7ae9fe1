package app.sendi.chat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    /** Application context; null until the host provides it. */
    var appContext: android.content.Context? = null

    private var backupJob: Job? = null
    private var backupPendingAction: String? = null
    private var backupSessionKey: ByteArray? = null
    private var backupStateLoaded = false

    @Volatile var sessionUid: String? = null

    private var signOutBackupJob: Job? = null
    private var syncRepairJob: Job? = null

    fun repairSync(automatic: Boolean) {
        val ctx = appContext ?: return
        // syncRepairBusy guards against overlapping repairs. It is left true when the process is
        // relaunched, because the process is about to die.
        if (syncRepairBusy || sessionUid == null) return
        syncRepairBusy = true
        syncRepairError = null
        syncRepairJob = viewModelScope.launch {
            var repaired = false
            var unrepairable = false
            try {
                // The session is stopped before the stores are cleared so nothing writes to them
                // mid-repair. Any throw leaves repaired false and falls through to the failure
                // branch.
                stopSession()
                ProfileStore.clearAll(ctx)
                ImageCache.clearAll(ctx)
                val integrity = MessageStore.integrityRepair(ctx)
                // 1 means the local message store could not be repaired in place.
                if (integrity == 1) unrepairable = true
                SyncHealth.clearEpisodes(ctx)
                repaired = true
            } catch (e: Throwable) {
            }
            if (unrepairable) {
                syncRepairBusy = false
                syncRepairError = "Gudang pesan di HP ini rusak dan tidak bisa diperbaiki di tempat. Riwayat chat bisa dipulihkan dari cadangan Google Drive (Pengaturan \u2192 Pencadangan)."
                try {
                    startSession()
                } catch (e: Throwable) {
                }
            } else if (repaired) {
                notifyUser(
                    if (automatic) "Sinkronisasi diperbaiki otomatis \u2014 aplikasi dimulai ulang."
                    else "Sinkronisasi diperbaiki \u2014 aplikasi dimulai ulang."
                )
                // If relaunching fails, the process keeps running, so the session and directory
                // must be restarted here.
                if (!relaunchProcess(ctx)) {
                    syncRepairBusy = false
                    try {
                        startSession()
                        refreshDirectoryLight()
                    } catch (e: Throwable) {
                    }
                }
            } else {
                syncRepairBusy = false
                syncRepairError = "Perbaikan gagal. Coba lagi nanti."
                try {
                    startSession()
                } catch (e: Throwable) {
                }
            }
        }
    }

    /** Restarts the launcher activity in a fresh task and kills this process shortly after. */
    fun relaunchProcess(ctx: Context): Boolean {
        return try {
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return false
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
            // drops the existing task so the app starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(intent)
            Handler(Looper.getMainLooper())
                .postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 300L)
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun initBackupState() {
        val ctx = appContext ?: return
        if (backupStateLoaded) return
        // This is set before reading prefs, so the state loads at most once per ViewModel. A null
        // appContext leaves it unloaded for a later retry.
        backupStateLoaded = true
        backupLockEnabled = BackupPrefs.lockEnabled(ctx)
        backupAutoEnabled = BackupPrefs.autoEnabled(ctx)
        backupLastStatus = BackupPrefs.statusLine(ctx)
        backupEmail = DriveBackup.connectedEmail(ctx)
    }

    fun onGoogleConnected(data: Intent) {
        viewModelScope.launch {
            val ctx = appContext ?: return@launch
            backupEmail = DriveBackup.handleSignInResult(ctx, data)
            refreshBackupInfo()
        }
    }

    fun disconnectGoogle() {
        val ctx = appContext ?: return
        viewModelScope.launch {
            DriveBackup.disconnect(ctx)
            backupEmail = null
            backupInfo = null
        }
    }

    fun refreshBackupInfo() {
        val ctx = appContext ?: return
        if (backupEmail == null) {
            backupInfo = null
            return
        }
        viewModelScope.launch {
            try {
                backupInfo = DriveBackup.fetchInfo(ctx)
                backupLastStatus = BackupPrefs.statusLine(ctx)
            } catch (e: DriveBackup.ConsentNeededException) {
                backupPendingAction = "refresh"
                backupConsentIntent = e.intent
            } catch (e: Throwable) {
                backupInfo = null
            }
        }
    }

    /** Resumes whatever action was waiting for the Google consent screen. */
    fun onBackupConsentResult() {
        val action = backupPendingAction
        // Both fields are cleared before dispatching, so a new consent request raised by the
        // resumed action is not wiped. A null or unknown action falls back to a refresh.
        backupConsentIntent = null
        backupPendingAction = null
        when (action) {
            "backup" -> backupNow()
            "restore" -> restoreBackup()
            else -> refreshBackupInfo()
        }
    }

    fun dismissBackupError() {
        backupError = null
    }

    fun refreshLocalBackupCount() {
        val ctx = appContext ?: return
        viewModelScope.launch {
            backupLocalMessages = MessageStore.countMessages(ctx)
        }
    }

    fun dismissBackupPassword() {
        backupNeedsPassword = false
    }

    /**
     * When the lock is on, an explicit password is verified and its derived key is cached in
     * backupSessionKey, so later calls without a password reuse it. With no password, the cached
     * or stored key is used, and if neither exists the password prompt is raised instead of
     * uploading. When the lock is off, key stays null.
     */
    fun backupNow(password: String? = null) {
        val ctx = appContext ?: return
        if (backupBusy || restoreBusy) return
        if (backupEmail == null) {
            backupError = "Hubungkan akun Google dulu."
            return
        }
        var key: ByteArray? = null
        if (BackupPrefs.lockEnabled(ctx)) {
            key = if (password != null) {
                if (!BackupCrypto.verifyPassword(ctx, password)) {
                    backupError = "Kata sandi cadangan salah."
                    return
                }
                BackupCrypto.keyForPassword(ctx, password).also { backupSessionKey = it }
            } else {
                backupSessionKey ?: BackupCrypto.storedKey(ctx)
            }
            if (key == null) {
                backupNeedsPassword = true
                return
            }
        }
        backupNeedsPassword = false
        backupError = null
        // backupBusy is set before launching, so a second call returns early. The finally clears
        // it on every outcome, including a consent request.
        backupBusy = true
        backupProgress = 0f
        backupStageText = "Menyiapkan\u2026"
        backupJob = viewModelScope.launch {
            try {
                DriveBackup.upload(ctx, key) { fraction, stage ->
                    backupProgress = fraction
                    backupStageText = stage
                }
                refreshBackupInfo()
            } catch (e: DriveBackup.ConsentNeededException) {
                backupPendingAction = "backup"
                backupConsentIntent = e.intent
            } catch (e: Throwable) {
                backupError = e.message
            } finally {
                backupBusy = false
                backupJob = null
            }
        }
    }

    /** Starts a backup and signs out once it has completed, polling its state. */
    fun backupThenSignOut() {
        val ctx = appContext ?: return
        if (signOutBackupBusy || backupBusy || restoreBusy) return
        signOutBackupError = null
        signOutBackupBusy = true
        val startedAt = System.currentTimeMillis()
        backupNow()
        signOutBackupJob = viewModelScope.launch {
            try {
                while (true) {
                    if (backupNeedsPassword) {
                        dismissBackupPassword()
                        signOutBackupError = "Cadanganmu terkunci kata sandi. Buka Pengaturan \u2192 Pencadangan untuk mencadangkan dengan kata sandi, atau pilih Keluar Sekarang."
                        return@launch
                    }
                    if (backupError != null) {
                        signOutBackupError = backupError
                        dismissBackupError()
                        return@launch
                    }
                    if (backupConsentIntent == null && !backupBusy) {
                        if (lastBackupCompletedAt >= startedAt) {
                            signOut(ctx)
                            return@launch
                        }
                        if (System.currentTimeMillis() - startedAt > 300_000L) {
                            signOutBackupError = "Cadangan terlalu lama. Periksa koneksi lalu coba lagi, atau pilih Keluar Sekarang."
                            return@launch
                        }
                    }
                    delay(250L)
                }
            } finally {
                signOutBackupBusy = false
                signOutBackupJob = null
            }
        }
    }

    fun cancelBackupThenSignOut() {
        // This cancels only the polling loop. A backup already started by backupNow() keeps
        // running.
        signOutBackupJob?.cancel()
        signOutBackupJob = null
        signOutBackupBusy = false
        signOutBackupError = null
    }

    fun dismissSignOutBackupError() {
        signOutBackupError = null
    }
}
