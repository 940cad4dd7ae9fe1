package app.sendi.chat

import android.content.Context
import android.provider.MediaStore

/**
 * Shows or hides stored media in gallery apps. Every failure is swallowed, so this never throws
 * and may stop partway.
 */
internal suspend fun applyGalleryVisibilityTask(context: Context, visible: Boolean) {
    try {
        val ext = ImageCache.externalSendiRoot(context) ?: return
        val mediaRoot = java.io.File(ext, "Media")
        // OTHER is left out, so its folder is never hidden or rescanned.
        val categories = ImageCache.MediaCategory.values().filter { it != ImageCache.MediaCategory.OTHER }
        if (visible) {
            categories.forEach { cat ->
                val dir = java.io.File(mediaRoot, cat.folderName)
                java.io.File(dir, ".nomedia").delete()
                // Deleting .nomedia does not index files already present, so each jpg is scanned
                // explicitly.
                dir.listFiles()
                    ?.filter { it.isFile && it.extension.equals("jpg", ignoreCase = true) }
                    ?.forEach { ImageCache.scanFileRaw(context, it) }
            }
        } else {
            // A .nomedia file keeps gallery apps from indexing the folder.
            categories.forEach { cat ->
                val dir = java.io.File(mediaRoot, cat.folderName)
                if (!dir.exists()) dir.mkdirs()
                val nm = java.io.File(dir, ".nomedia")
                if (!nm.exists()) {
                    try {
                        nm.createNewFile()
                    } catch (_: Throwable) {
                    }
                }
            }
            // The .nomedia file only stops future indexing, so rows already indexed under the
            // Media folder are removed by path match.
            try {
                context.contentResolver.delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + " LIKE ?",
                    arrayOf("%/SendiApp/Media/%"),
                )
            } catch (_: Throwable) {
            }
        }
    } catch (_: Throwable) {
    }
}
