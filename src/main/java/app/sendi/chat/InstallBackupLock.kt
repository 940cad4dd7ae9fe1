/*
 * Installs a backup password lock through BackupCrypto and returns the resulting ByteArray.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun installLock(context: Context, password: String): ByteArray =
    BackupCrypto.installLock(context, password)
