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

internal fun unavailableToast(context: android.content.Context) {
    android.widget.Toast.makeText(context, "Foto belum tersedia di HP ini. Unduh dulu, lalu coba lagi.", android.widget.Toast.LENGTH_SHORT).show()
}

/** Makes sure the message's full photo is stored under [fullKey] (from its envelope if need be). */
internal suspend fun ensureLocalFile(context: android.content.Context, fullKey: String, message: MessageItem): Boolean =
    ImageCache.mediaExists(context, fullKey) ||
        message.imgB64?.let { ImageCache.persistEnvelope(context.applicationContext, fullKey, it, true) } == true
