package app.sendi.chat

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

suspend fun AppViewModel.resendExpiredMessage(ctx: Context, id: String) {
        val located = MessageStore.rowById(ctx, id) ?: return
        if (located.sendState != MessageStore.SEND_EXPIRED) return                 // only an expired send retries
        val item = located.item
        // State 1 makes a second call return early at the state-3 check.
        MessageStore.setSendState(ctx, located.chatId, id, MessageStore.SEND_SENDING)
        CourierState.noteResent(ctx, id, System.currentTimeMillis())

        // Rebuild the extras from the stored row.
        val extra = HashMap<String, Any?>().apply {
            putAll(replyExtra(item.replyToId, item.replyToSenderId, item.replyToThumbB64))
            if (item.type == "statusReply") {
                item.statusId?.let { put("statusId", it) }
                // statusSnippet is stored even when null, unlike statusId.
                put("statusSnippet", item.statusSnippet)
            }
            if (item.type == "listing") item.listingId?.let { put("listingId", it) }
        }

        // The callback settles the row to 0 or 3.
        writeMessage(located.chatId, item.type, item.text, item.imgB64,
            item.thumbB64, extra, id, { ok ->
            viewModelScope.launch { resendExpiredResult(ctx, located, id, ok) }
        })
    }
