/*
 * Clears one media category: its stored identities are marked cleared in ImageCache, then its
 * external folder and matching internal files are deleted, and OTHER also empties the image cache.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun clearCategoryTask(context: Context, category: ImageCache.MediaCategory) {
    // The identities are gathered and recorded before any of the category's files are removed.
    ImageCache.addCleared(context, ImageCache.storedIdentitiesOf(context, category))
    // OTHER has no folder of its own: its categoryDir is the whole Media root.
    if (category != ImageCache.MediaCategory.OTHER) try { ImageCache.categoryDir(context, category).deleteRecursively() } catch (_: Throwable) {}
    try {
        // Internal files are classified by their name without extension, through categoryOf.
        java.io.File(context.filesDir, "media")
            .listFiles()
            ?.filter { it.isFile && ImageCache.categoryOf(it.nameWithoutExtension) == category }
            ?.forEach { it.delete() }
    } catch (_: Throwable) {}
    if (category == ImageCache.MediaCategory.OTHER) {
        try { java.io.File(context.cacheDir, "imgcache").deleteRecursively() } catch (_: Throwable) {}
    }
}
