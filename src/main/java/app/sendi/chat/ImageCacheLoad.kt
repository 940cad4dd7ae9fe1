/*
 * Resolves a bitmap by trying, in order, the in-memory cache, the store file, a legacy flat media
 * file, a converted legacy file and finally the base64 payload, all on the IO dispatcher. Unless
 * the identity is marked cleared, legacy hits are copied into the store and a base64 payload is
 * first written there, so later loads find the file.
 */
package app.sendi.chat

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun load(
    key: String, mediaKey: String?, b64: String, context: Context, maxDim: Int
): Bitmap? = withContext(Dispatchers.IO) {
    // In-memory.
    ImageCache.memory.get(key)?.let { return@withContext it }
    // Any exception, such as malformed base64, makes the result null and leaves the memory cache
    // unchanged.
    val bitmap = runCatching {
        val identity = mediaKey ?: ImageCache.contentKey(b64)
        // Being cleared blocks only writes and moves; files already on disk are still decoded.
        val cleared = ImageCache.isCleared(context, identity)
        val media = ImageCache.mediaFile(context, identity)
        // 1) Stored envelope in the per-category store.
        (if (media.isFile && media.length() > 0) decodeFileSampled(media, maxDim) else null)
            // A legacy flat media file; moved into the category store unless cleared.
            ?: ImageCache.legacyMediaFile(context, identity).let { legacyMedia ->
                (if (legacyMedia.isFile && legacyMedia.length() > 0) decodeFileSampled(legacyMedia, maxDim) else null)
                    ?.also { decoded ->
                        if (!cleared && ImageCache.copyFile(legacyMedia, media)) {
                            // The flat file is deleted only after a successful copy, so a failed
                            // copy leaves it for the next load.
                            legacyMedia.delete()
                            ImageCache.scanMediaFile(context, media)
                        }
                    }
            }
            // 2) A converted legacy file (pre-media store) under its content key.
            ?: ImageCache.diskFile(context, b64).let { legacy ->
                (if (legacy.isFile && legacy.length() > 0) decodeFileSampled(legacy, maxDim) else null)
                    ?.also { decoded ->
                        if (!cleared && ImageCache.copyFile(legacy, media)) ImageCache.scanMediaFile(context, media)
                    }
            }
            // 3) Decode the base64 straight to the screen and, unless cleared,
            //    persist the envelope to the media store.
            ?: if (cleared) {
                decodeBase64Sampled(b64, maxDim)
            } else {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                if (ImageCache.writeBytes(media, bytes)) {
                    ImageCache.scanMediaFile(context, media)
                    ImageCache.pruneMedia(context)
                    // Decoding from the written file comes first; the payload is decoded directly
                    // only if that returns null.
                    decodeFileSampled(media, maxDim) ?: decodeBase64Sampled(b64, maxDim)
                } else {
                    decodeBase64Sampled(b64, maxDim)
                }
            }
    }.getOrNull()
    if (bitmap != null) ImageCache.memory.put(key, bitmap)
    bitmap
}
