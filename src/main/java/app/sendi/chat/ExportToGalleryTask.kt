/*
 * Copies a cached media file into the public Pictures/SendiApp folder and returns a Uri for the
 * copy, or null on any failure. Before Android Q it writes the file directly and has the media
 * scanner index it. On Q and later it inserts a pending MediaStore row, streams the bytes into
 * that row, then clears the pending flag. A failed write deletes the inserted row, so no empty
 * entry is left behind.
 */
package app.sendi.chat

import android.content.Context
import android.net.Uri

internal suspend fun exportToGalleryTask(
    context: Context,
    identity: String,
    displayName: String,
): Uri? {
    // A null result or an exception from localFileFor returns null before anything is written.
    val file = try {
        ImageCache.localFileFor(context, identity)
    } catch (_: Throwable) {
        null
    } ?: return null
    return try {
        val resolver = context.contentResolver
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my photo!" gives "my_photo_"; only an empty name is blank here and falls
        // back to sendiapp.
        val baseName = displayName.replace(Regex("[^A-Za-z0-9._-]"), "_")
            .ifBlank { "sendiapp" }
        val fileName = "$baseName.jpg"
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            val dir = java.io.File(
                android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_PICTURES,
                ),
                "SendiApp",
            )
            if (!dir.exists()) dir.mkdirs()
            // An existing file with the same name is overwritten.
            val out = java.io.File(dir, fileName)
            file.inputStream().use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            }
            ImageCache.scanFileRaw(context, out)
            Uri.fromFile(out)
        } else {
            val values = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(
                    android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_PICTURES + "/SendiApp",
                )
                // IS_PENDING hides the entry from other apps while its bytes are still being
                // written.
                put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = resolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values,
            ) ?: return null
            val wroteOk = try {
                val stream = resolver.openOutputStream(uri)
                if (stream != null) {
                    stream.use { output ->
                        file.inputStream().use { input -> input.copyTo(output) }
                    }
                    true
                } else {
                    false
                }
            } catch (_: Throwable) {
                false
            }
            if (!wroteOk) {
                try {
                    resolver.delete(uri, null, null)
                } catch (_: Throwable) {
                }
                return null
            }
            // Clearing the pending flag publishes the entry to other apps.
            try {
                val upd = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
                }
                resolver.update(uri, upd, null, null)
                uri
            } catch (_: Throwable) {
                null
            }
        }
    } catch (_: Throwable) {
        null
    }
}
