package app.sendi.chat

import android.content.Context

/** Evicts the cached image of the previous avatar by its content key. */
internal suspend fun noteProfilePhotoTransition(ctx: Context, oldB64: String) {
    // The key comes from the old image content, so only that avatar's entry goes.
    ImageCache.evict(ctx, "avatar_${ImageCache.contentKey(oldB64)}")
}
