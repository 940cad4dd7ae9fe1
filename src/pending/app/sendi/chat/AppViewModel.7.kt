package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {

    var appContext: Context? = null

    @Volatile var sessionUid: String? = null

    private lateinit var secureRandom: SecureRandom

    private lateinit var pinAlphabet: String

    // ---- Kunci backup end-to-end ----
    // Kunci cadangan untuk sesi ini, diingat sementara di memori.
    private var backupSessionKey: ByteArray? = null

    // Tawaran restore Drive hanya dicek sekali.
    private var restoreOfferChecked = false

    private var restoreJob: Job? = null

    /** Aktifkan kunci end-to-end cadangan dengan [password]. */
    fun enableBackupLock(password: String) {
        val ctx = appContext ?: return
        if (password.length < 6) {
            setBackupError("Kata sandi minimal 6 karakter.")
            return
        }
        viewModelScope.launch {
            try {
                backupSessionKey = withContext(Dispatchers.IO) { deriveLockKey(ctx, password) }
                // The enabled state is read back from BackupPrefs instead of assumed, so a key
                // derivation that did not persist the lock shows an error.
                setBackupLockEnabled(BackupPrefs.lockEnabled(ctx))
                if (backupLockEnabled) {
                    notifyUser("Kunci end-to-end aktif. Cadangan berikutnya terenkripsi.")
                } else {
                    setBackupError("Gagal mengaktifkan kunci.")
                }
            } catch (_: Throwable) {
                setBackupError("Gagal mengaktifkan kunci.")
            }
        }
    }

    /** Matikan kunci cadangan — berikutnya cadangan kembali polos. Butuh kata sandi lama. */
    fun disableBackupLock(currentPassword: String) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            // The old password is checked before the lock is removed or the in-memory key is
            // cleared.
            val ok = withContext(Dispatchers.IO) { verifyBackupPassword(ctx, currentPassword) }
            if (!ok) {
                setBackupError("Kata sandi cadangan salah.")
                return@launch
            }
            BackupCrypto.removeLock(ctx)
            backupSessionKey = null
            setBackupLockEnabled(false)
            notifyUser("Kunci end-to-end dimatikan. Cadangan berikutnya tidak terenkripsi.")
        }
    }

    /** Ganti kata sandi cadangan. Backup berikutnya menyandi ulang dengan password baru. */
    fun changeBackupLock(currentPassword: String, newPassword: String) {
        val ctx = appContext ?: return
        // The length is rejected before the current password is verified.
        if (newPassword.length < 6) {
            setBackupError("Kata sandi baru minimal 6 karakter.")
            return
        }
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { verifyBackupPassword(ctx, currentPassword) }
            if (!ok) {
                setBackupError("Kata sandi cadangan salah.")
                return@launch
            }
            try {
                backupSessionKey =
                    withContext(Dispatchers.IO) { deriveLockKey(ctx, newPassword) }
                notifyUser("Kata sandi cadangan diganti. Cadangan berikutnya memakai kata sandi baru.")
            } catch (_: Throwable) {
                setBackupError("Gagal mengganti kata sandi.")
            }
        }
    }

    fun setBackupAuto(enabled: Boolean) {
        val ctx = appContext ?: return
        BackupPrefs.setAutoEnabled(ctx, enabled)
        setBackupAutoEnabled(enabled)
        BackupScheduler.apply(ctx, enabled)
    }

    internal fun maybeCheckRestoreOffer() {
        val ctx = appContext ?: return
        if (restoreOfferChecked || restoreOffer != null) return
        if (sessionUid == null) return
        if (DriveBackup.connectedEmail(ctx) == null) return // belum connect Drive
        // This is set only after every precondition passes, so an early call made before sign-in
        // or before Drive is connected can retry later. It is set before launch, so a second call
        // cannot start another check.
        restoreOfferChecked = true
        viewModelScope.launch { checkRestoreOffer(ctx, this@AppViewModel) }
    }

    fun dismissRestoreOffer() {
        val ctx = appContext
        val info = restoreOffer
        if (ctx != null && info != null) {
            // This stores which backup was dismissed, keyed by its modified time.
            BackupPrefs.setDismissedBackupModified(ctx, info.modifiedAtMillis)
        }
        restoreOffer = null
    }

    /** Tutup error tawaran restore. */
    fun dismissRestoreError() {
        restoreError = null
    }

    /** Tutup prompt kata sandi. */
    fun dismissRestorePassword() {
        restoreNeedsPassword = false
    }

    /**
     * Pulihkan dari Drive. [password] dipakai bila cadangan berkunci.
     */
    fun restoreBackup(password: String? = null) {
        val ctx = appContext ?: return
        // No restore starts while a restore or a backup is running.
        if (restoreBusy || backupBusy) return
        // An explicitly loaded backupInfo wins over the offered backup.
        val info = backupInfo ?: restoreOffer
        if (info == null) {
            restoreError = "Tidak ada cadangan yang ditemukan."
            return
        }
        restoreError = null
        restoreBusy = true
        restoreProgress = 0f
        restoreStageText = "Menyiapkan…"
        restoreJob = viewModelScope.launch { runRestore(ctx, info, password, this@AppViewModel) }
    }

    // ---- Auto-generate PIN ----

    private fun randomPinCandidate(): String {
        val a = pinAlphabet
        val sb = StringBuilder(8)
        // The result is always 8 characters long. pinAlphabet and secureRandom must be initialized
        // first.
        repeat(8) { sb.append(a[secureRandom.nextInt(a.length)]) }
        return sb.toString()
    }

    /**
     * Heuristik PIN "cantik": semua karakter sama, dua karakter berselang-seling,
     * atau runtun naik/turun ≥6 menurut urutan pinAlphabet.
     */
    fun isPrettyPin(pin: String): Boolean {
        if (pin.length < 2) return false
        // Semua sama
        if (pin.all { it == pin[0] }) return true
        // Dua karakter berselang-seling (hanya panjang genap).
        if (pin.length % 2 == 0) {
            val a = pin[0]; val b = pin[1]
            if (a != b && pin.indices.all { pin[it] == if (it % 2 == 0) a else b }) return true
        }
        // Hitung runtun naik/turun menurut urutan pinAlphabet; ≥6 berturut-turut dianggap cantik.
        var asc = 1
        var desc = 1
        for (i in 1 until pin.length) {
            // Positions come from pinAlphabet, so a character missing from it returns false here,
            // even after a run had started.
            val p = pinAlphabet.indexOf(pin[i - 1])
            val c = pinAlphabet.indexOf(pin[i])
            if (p < 0 || c < 0) return false
            // Each counter holds the length of the current run that ends at i. Indices 3,4,5,6,7,8
            // reach asc = 6 and count as pretty; any break resets the counter to 1.
            asc = if (c == p + 1) asc + 1 else 1
            desc = if (c == p - 1) desc + 1 else 1
            if (asc >= 6 || desc >= 6) return true
        }
        return false
    }

    /** Validasi format PIN: 3-8 karakter, semuanya dari pinAlphabet. */
    fun isValidPinFormat(pin: String): Boolean {
        return pin.length in 3..8 && pin.all { it in pinAlphabet }
    }

}
