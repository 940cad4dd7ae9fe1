/*
 * Deletes the external Sendi root, filesDir/media and cacheDir/imgcache in turn; each delete
 * swallows its own failure, so the later ones still run.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun clearAllTask(context: Context) {
    try { ImageCache.externalSendiRoot(context)?.deleteRecursively() } catch (_: Throwable) {}
    try { java.io.File(context.filesDir, "media").deleteRecursively() } catch (_: Throwable) {}
    try { java.io.File(context.cacheDir, "imgcache").deleteRecursively() } catch (_: Throwable) {}
}
