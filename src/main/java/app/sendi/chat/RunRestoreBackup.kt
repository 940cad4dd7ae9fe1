package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Restore a Drive backup: stage it, swap in the backed-up database, apply the
 * media and the saved identity, then relaunch the process or, failing that,
 * restart the session in-process.
 *
 * Once the database swap has started, the error paths restart the session so
 * the app is not left without one.
 */
internal suspend fun AppViewModel.runRestoreBackup(
    ctx: Context,
    info: DriveBackup.BackupInfo,
    password: String
) {
    var staged: DriveBackup.StagedRestore? = null
    var dbInstalled = false
    try {
        staged = DriveBackup.stageRestore(ctx, info, password) { f, label ->
            restoreProgress = f
            restoreStageText = label
        }
        restoreNeedsPassword = false
        restoreStageText = "Memulihkan…"

        // Stop the running session before the backup database is swapped in.
        stopSession()
        // Set before the install call so that a throw or false return from it still restarts the
        // session in the catch blocks.
        dbInstalled = true
        if (!MessageStore.installRestoredDatabase(ctx, staged.dbFile)) {
            throw DriveBackup.BackupException("Gagal memasang basis data cadangan.")
        }

        val mediaFailed = withContext(Dispatchers.IO) {
            DriveBackup.applyMedia(ctx, staged)
        }
        val preserved = staged.identityJson
        if (preserved != null) {
            // Identity is applied only when a uid is known, and SendiApi.uid takes priority over
            // myUid.
            val uid = SendiApi.uid ?: myUid
            if (uid != null) {
                withContext(Dispatchers.IO) {
                    restoreBackupIdentity(ctx, uid, preserved)
                }
            }
        }

        restoreOffer = null
        BackupPrefs.setDismissedBackupModified(ctx, info.modifiedAtMillis)
        notifyUser(
            if (mediaFailed > 0) "Riwayat dipulihkan. $mediaFailed foto gagal dipulihkan."
            else "Riwayat berhasil dipulihkan."
        )
        // Relaunch the process so the restored data is loaded fresh; if that
        // doesn't happen, resume the session in-process.
        val relaunched = relaunchProcess(ctx)
        if (!relaunched) {
            try { startSession() } catch (_: Throwable) {}
        }
    } catch (e: DriveBackup.PasswordNeededException) {
        // Clear any earlier error so only the password prompt shows.
        restoreError = null
        restoreNeedsPassword = true
    } catch (e: DriveBackup.ConsentNeededException) {
        backupPendingAction = "restore"
        backupConsentIntent = e.intent
        restoreError = "Berikan izin Google, lalu ketuk Pulihkan sekali lagi."
    } catch (e: DriveBackup.BackupException) {
        restoreError = e.message
        // A locked backup goes back to asking for the password.
        if (info.locked) restoreNeedsPassword = true
        // A startSession failure is swallowed so restoreError stays the message shown.
        if (dbInstalled) try { startSession() } catch (_: Throwable) {}
    } catch (e: Throwable) {
        restoreError = "Pemulihan gagal. Coba lagi nanti."
        if (dbInstalled) try { startSession() } catch (_: Throwable) {}
    } finally {
        // staged is null when staging itself threw; otherwise its files are cleaned up on every
        // path.
        staged?.cleanup()
        restoreBusy = false
        restoreStageText = null
        restoreProgress = 0f
    }
}
