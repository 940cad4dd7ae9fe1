package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel

class AppViewModel : ViewModel() {

    internal var appContext: Context? = null

    private suspend fun ackEnvelopeRest(env: RestEnvelope, chat: ChatItem?, senderId: String?) {
        val myId = myUid ?: return
        // Group envelopes without a local chat are never acked.
        if (chat == null && env.chatId.startsWith("grp_")) return
        if (chat == null && env.chatId.isNotBlank()) {
            val unknownChat = getChats().none { it.id == env.chatId }
            // A chat missing from getChats() is still acked if its body has a kind, its type is
            // "control", or its id contains an underscore; otherwise the ack is skipped.
            if (unknownChat) {
                val kind = env.body.optString("kind")
                val type = env.body.optString("type")
                val pmLike = env.chatId.contains("_")
                if (kind.isBlank() && type != "control" && !pmLike) return
            }
        }
        // Skips the network call when this user's id is already in ackedBy.
        if (env.ackedBy.contains(myId)) return
        try {
            SendiApi.ackEnvelope(env.envId)
        } catch (e: Throwable) {
            appContext?.let { MessageStore.recordError(it, "courier-ack ${env.chatId}", e) }
        }
    }

    private suspend fun deleteEnvelope(chatId: String, envId: String) {
        val ctx = appContext ?: return
        CourierState.clearPendingDelete(ctx, chatId, envId)
    }

    /**
     * Retries the queued courier deletes for [chatId].
     */
    private suspend fun retryPendingDeletes(chatId: String) {
        val ctx = appContext ?: return
        val map = CourierState.allPendingDeletes(ctx)
        val ids = map[chatId] ?: return
        ids.forEach { deleteEnvelope(chatId, it) }
    }

    /**
     * Retries the queued courier deletes of every chat.
     */
    private suspend fun retryAllPendingDeletes() {
        val ctx = appContext ?: return
        CourierState.allPendingDeletes(ctx).forEach { (chatId, ids) ->
            ids.forEach { deleteEnvelope(chatId, it) }
        }
    }

}
