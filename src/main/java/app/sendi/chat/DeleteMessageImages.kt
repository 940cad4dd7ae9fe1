/*
 * Evicts a message's cached full-size and thumbnail images, keyed by its id.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun deleteMessageImages(context: Context, message: MessageItem) {
    ImageCache.evict(context, "msg_${message.id}_full")
    ImageCache.evict(context, "msg_${message.id}_thumb")
}
