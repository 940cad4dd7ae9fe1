/*
 * Deletes both the current and the legacy stored file for one identity, ignoring a failure of
 * either delete.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun deleteMediaFiles(context: Context, identity: String) {
    try { ImageCache.mediaFile(context, identity).delete() } catch (_: Throwable) {}
    try { ImageCache.legacyMediaFile(context, identity).delete() } catch (_: Throwable) {}
}
