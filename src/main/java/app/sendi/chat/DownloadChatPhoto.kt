/*
 * Suspending download that persists a photo envelope into the local image cache and then updates
 * two viewer state flags.
 */
package app.sendi.chat

import android.content.Context
import androidx.compose.runtime.MutableState

/** Unduh foto ke penyimpanan lokal; jika berhasil, status `cleared` dibatalkan. */
internal suspend fun downloadChatPhoto(
    context: Context,
    fullKey: String,
    img: String,
    viewerDownloading: MutableState<Boolean>,
    viewerCleared: MutableState<Boolean>
) {
    val ok = ImageCache.persistEnvelope(
        context.applicationContext, fullKey, img, true
    )
    // The downloading flag is reset whether or not persisting succeeded.
    viewerDownloading.value = false
    if (ok) {
        viewerCleared.value = false
    } else {
        // On failure only a toast is shown, and viewerCleared keeps its value.
        android.widget.Toast
            .makeText(context, "Foto gagal diunduh. Periksa koneksi lalu coba lagi.", android.widget.Toast.LENGTH_LONG)
            .show()
    }
}
