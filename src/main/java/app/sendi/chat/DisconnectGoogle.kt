/*
 * Signs out of Google, clears the model's backup email, backup info and restore offer, then
 * notifies the user.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun disconnectGoogle(context: Context, model: AppViewModel) {
    DriveBackup.signOutGoogle(context)
    model.backupEmail = null
    model.backupInfo = null
    model.restoreOffer = null
    model.notifyUser("Akun Google diputuskan. Cadangan di Drive tidak dihapus.")
}
