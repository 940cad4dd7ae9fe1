/*
 * Persists a status's full image through ImageCache under a key built from its id, then updates
 * the caller's Compose state flags.
 */
package app.sendi.chat

internal suspend fun downloadStatusFull(
    context: android.content.Context,
    item: StatusItem,
    full: String,
    downloading: androidx.compose.runtime.MutableState<Boolean>,
    fullLocal: androidx.compose.runtime.MutableState<Boolean>,
    cleared: androidx.compose.runtime.MutableState<Boolean>,
) {
    val key = "status_${item.id}_full"
    val ok = ImageCache.persistEnvelope(context.applicationContext, key, full, true)
    // Reset before branching so downloading reads false after both success and failure.
    downloading.value = false
    if (ok) {
        fullLocal.value = true
        cleared.value = false
    } else {
        android.widget.Toast.makeText(context, "Foto gagal diunduh. Periksa koneksi lalu coba lagi.", android.widget.Toast.LENGTH_LONG).show()
    }
}
