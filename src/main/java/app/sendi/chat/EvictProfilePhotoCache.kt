/*
 * Evicts an image cache entry whose key is "avatar_" plus the old image's content key.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun evictProfilePhotoCache(context: Context, oldB64: String) {
    ImageCache.evict(context, "avatar_" + ImageCache.contentKey(oldB64))
}
