/*
 * Looks up the Drive backup with a freshly fetched token, and invalidates that token before
 * rethrowing when the error message carries the permission-denied text.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun fetchBackupInfo(ctx: Context): DriveBackup.BackupInfo? {
    val token = DriveBackup.fetchToken(ctx)
    return try {
        DriveBackup.findBackup(token)
    } catch (e: DriveBackup.BackupException) {
        if (e.message?.contains("Izin Google ditolak") == true) {
            DriveBackup.invalidateToken(ctx, token)
        }
        throw e
    }
}
