/*
 * Returns the non-empty store file for an identity, else the non-empty legacy flat file, else
 * null, checked on the IO dispatcher; any exception also yields null.
 */
package app.sendi.chat

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun localFileFor(context: Context, identity: String): File? = withContext(Dispatchers.IO) {
    runCatching {
        val media = ImageCache.mediaFile(context, identity)
        if (media.isFile && media.length() > 0) media
        else ImageCache.legacyMediaFile(context, identity).takeIf { it.isFile && it.length() > 0 }
    }.getOrNull()
}
