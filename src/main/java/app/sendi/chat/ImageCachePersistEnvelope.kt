/*
 * Writes a decoded base64 envelope to the identity's store file and returns whether the file is in
 * place afterward. A cleared identity is refused unless the download is explicit, an explicit
 * download lifts the cleared mark, and any exception returns false.
 */
package app.sendi.chat

import android.content.Context
import android.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun persistEnvelope(
    explicitDownload: Boolean, context: Context, identity: String, b64: String
): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        if (!explicitDownload && ImageCache.isCleared(context, identity)) return@withContext false
        val file = ImageCache.mediaFile(context, identity)
        // An existing non-empty file counts as saved without being rewritten.
        if (file.isFile && file.length() > 0) {
            if (explicitDownload) ImageCache.removeCleared(context, identity)
            return@withContext true
        }
        ImageCache.writeBytes(file, Base64.decode(b64, Base64.DEFAULT)).also { saved: Boolean ->
            if (saved) {
                if (explicitDownload) ImageCache.removeCleared(context, identity)
                ImageCache.scanMediaFile(context, file)
                ImageCache.pruneMedia(context)
            }
        }
    }.getOrDefault(false)
}
