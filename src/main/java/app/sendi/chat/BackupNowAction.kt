package app.sendi.chat

import android.content.Context

/**
 * Jalankan cadangan ke Google Drive: runBackup (callback progres + tahap) →
 * sukses: setBackupInfo + recordSuccess + status terakhir + waktu selesai + notifikasi |
 * butuh izin: pendingAction "backup" + intent izin |
 * BackupException: error + recordFailure(pesan) + status terakhir |
 * lainnya: error generik + recordFailure + status terakhir |
 * finally: busy=false, stageText=null, progress=0f.
 */
internal class BackupNowAction(
    private val ctx: Context,
    private val key: ByteArray?,
    private val viewModel: AppViewModel,
) {
    suspend fun execute() {
        try {
            // key is read once, when the backup starts.
            val info = DriveBackup.runBackup(
                ctx,
                key,
                { f: Float, stage: String ->
                    viewModel.backupProgress = f
                    viewModel.backupStageText = stage
                },
            )
            viewModel.backupInfo = info
            BackupPrefs.recordSuccess(ctx, info.sizeBytes)
            viewModel.backupLastStatus = BackupPrefs.statusLine(ctx)
            viewModel.lastBackupCompletedAt = System.currentTimeMillis()
            viewModel.notifyUser("Cadangan selesai tersimpan di Google Drive.")
        } catch (e: DriveBackup.ConsentNeededException) {
            // Needing consent is not recorded as a failure. Only the pending action and the
            // consent intent are set.
            viewModel.backupPendingAction = "backup"
            viewModel.backupConsentIntent = e.intent
        } catch (e: DriveBackup.BackupException) {
            viewModel.backupError = e.message
            // A null message falls back to a generic text for the stored status.
            BackupPrefs.recordFailure(ctx, e.message ?: "Cadangan gagal.")
            viewModel.backupLastStatus = BackupPrefs.statusLine(ctx)
        } catch (e: Throwable) {
            // A cancelled backup is no failure: the cancellation goes on to the caller.
            if (e is kotlinx.coroutines.CancellationException) throw e
            viewModel.backupError = "Cadangan gagal. Coba lagi nanti."
            BackupPrefs.recordFailure(ctx, "Cadangan gagal.")
            viewModel.backupLastStatus = BackupPrefs.statusLine(ctx)
        } finally {
            // Runs on every exit, including consent and cancellation, so busy, stage and progress
            // always reset.
            viewModel.backupBusy = false
            viewModel.backupStageText = null
            viewModel.backupProgress = 0f
        }
    }
}
