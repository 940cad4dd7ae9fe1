package app.sendi.chat

import android.content.Context

/** Applies a tombstone for the message in the message store. */
internal suspend fun applyLocalTombstone(context: Context, chatId: String, message: MessageItem) {
    // The tombstone is keyed only by chat and message id.
    MessageStore.applyTombstone(context, chatId, message.id)
}
