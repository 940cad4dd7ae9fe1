package app.sendi.chat

import android.content.Context

/** Evicts the cached full image and thumbnail of each given message. */
suspend fun evictDeletedMediaLocally(messages: List<MessageItem>, context: Context) {
    // Both keys are evicted per message; an empty list evicts nothing.
    for (m in messages) {
        ImageCache.evict(context, "msg_${m.id}_full")
        ImageCache.evict(context, "msg_${m.id}_thumb")
    }
}
