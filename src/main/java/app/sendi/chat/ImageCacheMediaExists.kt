/*
 * Reports whether a non-empty store file or legacy flat file exists for an identity, checking the
 * store first; any exception counts as false.
 */
package app.sendi.chat

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun mediaExists(context: Context, identity: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val media = ImageCache.mediaFile(context, identity)
        (media.isFile && media.length() > 0) ||
            ImageCache.legacyMediaFile(context, identity).let { it.isFile && it.length() > 0 }
    }.getOrDefault(false)
}
