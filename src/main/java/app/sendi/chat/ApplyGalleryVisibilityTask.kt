package app.sendi.chat

import android.content.Context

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
                // The .nomedia file only stops future indexing, so files already indexed are
                // rescanned and the scanner drops their rows; deleting a MediaStore row would delete
                // the file.
                dir.listFiles()
                    ?.filter { it.isFile && it.extension.equals("jpg", ignoreCase = true) }
                    ?.forEach { ImageCache.scanFileRaw(context, it) }
            }
        }
    } catch (_: Throwable) {
    }
}
