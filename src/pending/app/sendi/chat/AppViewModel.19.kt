package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel

class AppViewModel : ViewModel() {

    internal var appContext: Context? = null

    /**
     * Processes one incoming REST envelope. Status, status view and control
     * envelopes go to their handlers. Chat messages are written to the message
     * store, and the envelope is acknowledged only after the stored row is found.
     */
    private suspend fun processEnvelope(env: RestEnvelope) {
        // With no context, no uid or an unreadable body, the envelope is dropped without an
        // acknowledgement.
        val ctx = appContext ?: return
        val uid = myUid ?: return
        val body = openSealedIfNeeded(env) ?: return
        if (body.optString("kind") == "status") {
            handleStatusEnvelope(env, body)
            return
        }
        if (body.optString("kind") == "statusView") {
            handleStatusViewEnvelope(env)
            return
        }
        // Resolve the chat among the known chats, falling back to the open room.
        val chatId = env.chatId
        // The chat may stay null; the acknowledgement calls below still receive it.
        val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId }
        val type = body.optString("type").ifBlank { "text" }
        if (type == "control") {
            handleControlEnvelope(env)
            return
        }
        val item = body.toMessageItem()
        if (item.id.isBlank()) {
            // Frames without a message id are acknowledged and dropped.
            ackEnvelopeRest(env, chat, env.senderId)
            return
        }
        // The sender is taken from the envelope; the body's own field is used only when the envelope has none.
        var item2 = if (env.senderId.isNotBlank() || item.senderId.isBlank()) {
            item.copy(senderId = env.senderId)
        } else item
        // The envelope time only fills a missing body time and never overrides it.
        if (item2.createdAt == null && env.createdAt != null) {
            item2 = item2.copy(createdAt = env.createdAt)
        }
        // Own echoes return before the tombstone check and are never acknowledged here.
        if (item2.senderId == uid) {
            // My own frame echoed back: store it and, in groups, record who acked it.
            MessageStore.upsertAll(ctx, chatId, listOf(item2), emptySet())
            if (chat?.isGroup == true) CourierState.noteAcks(ctx, item2.id, env.ackedBy)
            return
        }
        var toStore = item2
        // Frames already marked deleted skip the tombstone lookup, since they would be stored the
        // same way.
        if (!item2.deletedForAll && CourierState.isTombstoned(ctx, item2.id)) {
            // A deletion for this message arrived earlier: store it as deleted.
            toStore = item2.copy(
                text = "",
                mediaUrl = null,
                mediaKey = null,
                deletedForAll = true,
                caption = "",
            )
        }
        MessageStore.upsertAll(ctx, chatId, listOf(toStore), emptySet())
        // The envelope is acknowledged only once the row is really in the store.
        val placed = MessageStore.rowById(ctx, item2.id)
        // A row with this id that sits under a different chat also counts as not stored, so the
        // envelope stays unacknowledged.
        if (placed == null || placed.chatId != chatId) {
            MessageStore.recordError(
                ctx,
                "courier-commit $chatId",
                IllegalStateException("row not in store after upsert: ${item2.id}"),
            )
            return
        }
        // Only image rows have local media evicted.
        if (toStore.deletedForAll && toStore.type == "image") {
            evictDeletedMediaLocally(listOf(toStore))
        }
        ackEnvelopeRest(env, chat, item2.senderId)
    }
}
