/*
 * Moves each legacy .jpg in filesDir/media into the store on the IO dispatcher, using the file's
 * base name as the identity. Identities marked cleared are skipped and keep their legacy file, and
 * an exception silently ends the rest of the pass.
 */
package app.sendi.chat

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun migrateIfNeeded(context: Context) {
    withContext(Dispatchers.IO) {
        runCatching {
            File(context.filesDir, "media").listFiles()
                ?.filter { it.isFile && it.extension.equals("jpg", ignoreCase = true) }
                ?.forEach { legacy ->
                    val contentKey = legacy.nameWithoutExtension
                    if (ImageCache.isCleared(context, contentKey)) return@forEach
                    val fresh = ImageCache.mediaFile(context, contentKey)
                    when {
                        // A non-empty store file wins, so the legacy copy is just dropped.
                        fresh.isFile && fresh.length() > 0L -> legacy.delete()
                        // A failed copy keeps the legacy file, so it is tried again on the next
                        // call.
                        ImageCache.copyFile(legacy, fresh) -> {
                            legacy.delete()
                            ImageCache.scanMediaFile(context, fresh)
                        }
                    }
                }
        }
    }
}
