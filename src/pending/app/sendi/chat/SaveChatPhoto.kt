package app.sendi.chat

import androidx.compose.runtime.MutableState

/**
 * Simpan foto yang sedang dilihat ke galeri HP lewat ImageCache.exportToGallery.
 */
internal suspend fun saveChatPhoto(
    context: android.content.Context,
    fullKey: String,
    message: MessageItem,
    busy: MutableState<Boolean>
) {
    // A null URI covers both a missing local file and a failed export; both end in the same toast.
    val uri = if (ensureLocalFile(context, fullKey, message)) {
        ImageCache.exportToGallery(context.applicationContext, fullKey, "SendiApp_${message.id}")
    } else {
        null
    }
    busy.value = false
    if (uri != null) {
        android.widget.Toast
            .makeText(context, "Foto disimpan ke galeri HP.", android.widget.Toast.LENGTH_SHORT)
            .show()
    } else {
        unavailableToast(context)
    }
}
