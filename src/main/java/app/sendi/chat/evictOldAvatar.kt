/*
 * Evicts the cached avatar whose key is derived from the old photo's content.
 */
package app.sendi.chat

import android.content.Context

suspend fun evictOldAvatar(ctx: Context, oldB64: String) {
    ImageCache.evict(ctx, "avatar_${ImageCache.contentKey(oldB64)}")
}
