package app.sendi.chat

import android.content.Context

// Offers a Drive restore only when no messages exist locally and the backup was not
// dismissed; the local count is checked again after the backup info is fetched.
internal suspend fun AppViewModel.maybeCheckRestoreOffer(ctx: Context) {
    runCatching {
        if (MessageStore.countMessages(ctx) > 0) return@runCatching
        val info = DriveBackup.fetchInfo(ctx) ?: return@runCatching
        // A dismissed offer stays hidden only until the backup's modified time changes.
        if (info.modifiedAtMillis == BackupPrefs.dismissedBackupModified(ctx)) return@runCatching
        // Messages may arrive during the fetch, which makes a restore offer moot.
        if (MessageStore.countMessages(ctx) > 0) return@runCatching
        backupInfo = info
        restoreOffer = info
    }
}
