package app.sendi.chat

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Daily automatic backup. Requires Google connected + unmetered network (set by the scheduler).
 * When the backup password is set, its key must already be stored on this device; on any
 * failure a one-line reason is recorded in [BackupPrefs].
 */
class BackupWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // A run that was queued before the toggle was turned off can still reach this point, so it
        // exits without recording anything.
        if (!BackupPrefs.autoEnabled(ctx)) return Result.success() // no-op; preference turned off

        SendiApi.attach(ctx)
        if (!SendiApi.hasSession) {
            BackupPrefs.recordFailure(ctx, "Tidak ada akun yang masuk di HP ini.")
            return Result.failure()
        }
        if (!DriveBackup.isConnected(ctx)) {
            BackupPrefs.recordFailure(ctx, "Akun Google tidak terhubung.")
            return Result.failure()
        }

        val lockOn = BackupPrefs.lockEnabled(ctx)
        // The key stays null when no password is set, and runBackup then receives a null key.
        var key: ByteArray? = null
        if (lockOn) {
            key = BackupCrypto.storedKey(ctx)
            if (key == null) {
                // Background work can't prompt for the password.
                BackupPrefs.recordFailure(
                    ctx,
                    "Kunci cadangan tidak tersedia — buka Pencadangan untuk memasukkan kata sandi."
                )
                return Result.failure()
            }
        }

        // Returning failure ends only this run; the periodic chain still fires next period.
        return try {
            val info = DriveBackup.runBackup(ctx, key)
            BackupPrefs.recordSuccess(ctx, info.sizeBytes)
            Result.success()
        } catch (e: DriveBackup.ConsentNeededException) {
            BackupPrefs.recordFailure(ctx, "Izin Google perlu diperbarui — buka Pencadangan.")
            Result.failure()
        } catch (e: DriveBackup.BackupException) {
            BackupPrefs.recordFailure(ctx, e.message ?: "Cadangan otomatis gagal.")
            val msg = e.message ?: ""
            // Only errors whose message mentions the network are retried with backoff. Others wait
            // for the next scheduled run.
            if (msg.contains("jaringan", ignoreCase = true) || msg.contains("Jaringan", ignoreCase = true)) {
                Result.retry()
            } else {
                Result.failure()
            }
        } catch (e: Throwable) {
            BackupPrefs.recordFailure(ctx, "Cadangan otomatis gagal.")
            Result.failure()
        }
    }
}
