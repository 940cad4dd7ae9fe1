/*
 * Checks the given backup password through BackupCrypto and returns its Boolean result.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun verifyCurrentBackupPassword(context: Context, currentPassword: String): Boolean =
    BackupCrypto.verifyPassword(context, currentPassword)
