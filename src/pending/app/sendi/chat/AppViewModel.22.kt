package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private var appContext: Context? = null
    private suspend fun handleControlEnvelope(env: RestEnvelope) {
        val ctx = appContext ?: return
        val uid = myUid ?: return
        // May be null when no chat matches; the ack still receives it.
        val chat = chats.firstOrNull { it.id == env.chatId } ?: roomChat?.takeIf { it.id == env.chatId }
        val senderId = env.senderId
        val action = env.body.optString("action")
        // Any other action returns here, before the acknowledgement at the end.
        if (action != "deleteForAll") return
        val targetId = env.body.optString("targetId").ifBlank { return }
        // Never act on our own echo.
        if (senderId == uid) return
        // A delete-for-all only takes effect within one hour of the target's creation.
        val targetAt = parseDateValue(env.body.opt("targetCreatedAt"))
        // 3_600_000 ms is 60 × 60 × 1000, one hour. A missing or unparseable timestamp deletes
        // nothing, but the control is still acknowledged.
        if (targetAt != null && System.currentTimeMillis() - targetAt.time <= 3_600_000L) {
            val row = MessageStore.rowById(ctx, targetId)
            if (row == null || row.chatId != env.chatId) {
                // The target is not stored in this chat (yet): remember the tombstone.
                CourierState.noteTombstone(ctx, targetId)
            } else if (row.item.senderId == senderId) {
                // Only the original sender may delete the message.
                MessageStore.applyTombstone(ctx, env.chatId, targetId)
                if (row.item.type == "image") {
                    // The copy is marked tombstoned so the eviction sees it as deleted. Only image
                    // rows go through local media eviction.
                    evictDeletedMediaLocally(listOf(row.item.copy(tombstoned = true)))
                }
            }
        }
        // Acknowledge in every case so the sender stops redelivering this control.
        ackEnvelopeRest(env, chat, senderId)
    }

    private fun syncMailboxListeners(list: List<ChatItem>) {
        // Runs one inbox sync; the sync drains all of this user's mailboxes.
        viewModelScope.launch { syncInboxNow() }
    }
    private suspend fun drainChat(chatId: String) {
        syncInboxNow()
    }
    private suspend fun verifyDrain(chatId: String) {
    }
}
