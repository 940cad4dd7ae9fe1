package app.sendi.chat

import android.content.Context

/**
 * Pasang kunci cadangan baru lewat `BackupCrypto.installLock(ctx, newPassword)`
 * dan kembalikan hasilnya.
 */
internal class ChangeBackupLockAction(
    private val ctx: Context,
    private val newPassword: String,
) {
    /**
     * Returns installLock's result as is, and its exceptions pass through uncaught.
     */
    suspend fun execute(): ByteArray {
        return BackupCrypto.installLock(ctx, newPassword)
    }
}
