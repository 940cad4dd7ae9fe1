package app.sendi.chat

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Kompres foto iklan (penuh + thumbnail) di background; [onBusy] menerima false setelah selesai. */
internal suspend fun compressListingPhoto(
    context: Context, uri: Uri,
    onPhoto: (String?) -> Unit, onThumb: (String?) -> Unit, onError: (String?) -> Unit, onBusy: (Boolean) -> Unit,
) {
    val b64 = withContext(Dispatchers.IO) { compressImageUri(context, uri) }
    val thumb = b64?.let { withContext(Dispatchers.IO) { compressImageUri(context, uri, maxDim = 240, quality = 55) } }
    onPhoto(b64); onThumb(thumb)
    if (b64 == null) onError("Gagal membaca foto")
    onBusy(false)
}
