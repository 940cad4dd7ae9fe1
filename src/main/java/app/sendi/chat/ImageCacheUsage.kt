/*
 * Computes storage usage on the IO dispatcher: each category's store directory size plus the
 * lengths of legacy flat files assigned to that category, with the imgcache directory reported
 * separately.
 */
package app.sendi.chat

import android.content.Context

import app.sendi.chat.ImageCache.MediaCategory
import app.sendi.chat.ImageCache.StorageUsage

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Current usage by kind + the cache directory size. */
internal suspend fun usage(context: Context): StorageUsage = withContext(Dispatchers.IO) {
    val byKind = mutableMapOf<MediaCategory, Long>()
    // Sum each category store, then add the legacy flat media files by category.
    MediaCategory.values().filter { it != MediaCategory.OTHER }.forEach { category ->
        byKind[category] = ImageCache.dirBytes(ImageCache.categoryDir(context, category))
    }
    // A missing media directory makes listFiles return null, so only store sizes count.
    File(context.filesDir, "media").listFiles()
        ?.filter { it.isFile }
        ?.forEach { file ->
            val category = ImageCache.categoryOf(file.nameWithoutExtension)
            byKind[category] = (byKind[category] ?: 0L) + file.length()
        }
    // Bytes counted under OTHER, which only flat files can add, are left out of the result.
    StorageUsage(
        byKind[MediaCategory.CHAT] ?: 0L,
        byKind[MediaCategory.STATUS] ?: 0L,
        byKind[MediaCategory.MARKETPLACE] ?: 0L,
        byKind[MediaCategory.PROFILE] ?: 0L,
        ImageCache.dirBytes(File(context.cacheDir, "imgcache")),
    )
}
