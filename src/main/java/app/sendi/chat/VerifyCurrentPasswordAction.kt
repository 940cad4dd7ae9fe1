package app.sendi.chat

import android.content.Context

/**
 * Verifikasi kata sandi cadangan saat ini lewat
 * `BackupCrypto.verifyPassword(ctx, currentPassword)`.
 */
internal class VerifyCurrentPasswordAction(
    private val ctx: Context,
    private val currentPassword: String,
) {
    /**
     * Exceptions from verifyPassword propagate. A wrong password only yields false.
     */
    suspend fun execute(): Boolean {
        return BackupCrypto.verifyPassword(ctx, currentPassword)
    }
}
