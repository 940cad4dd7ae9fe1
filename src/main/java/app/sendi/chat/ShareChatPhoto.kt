/*
 * Control runs ensureLocalFile, then the gallery export, then resets busy before opening either
 * the share chooser or the unavailable toast.
 */
package app.sendi.chat

import androidx.compose.runtime.MutableState

/**
 * Bagikan foto yang sedang dilihat ke aplikasi lain (chooser Android). Foto diekspor lewat
 * exportToGallery, lalu URI hasilnya dikirim dengan FLAG_GRANT_READ_URI_PERMISSION.
 */
internal suspend fun shareChatPhoto(
    context: android.content.Context,
    fullKey: String,
    message: MessageItem,
    busy: MutableState<Boolean>
) {
    // If no local file can be produced, the export is skipped and uri stays null.
    val uri = if (ensureLocalFile(context, fullKey, message)) {
        ImageCache.exportToGallery(context.applicationContext, fullKey, "SendiApp_${message.id}")
    } else {
        null
    }
    // busy is reset before either branch runs, so it clears on success and on failure alike.
    busy.value = false
    if (uri != null) {
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the exported URI without holding its own storage
            // permission.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivityGuarded(
            android.content.Intent.createChooser(send, "Bagikan foto"),
            "Tidak ada aplikasi untuk membagikan foto."
        )
    } else {
        unavailableToast(context)
    }
}
