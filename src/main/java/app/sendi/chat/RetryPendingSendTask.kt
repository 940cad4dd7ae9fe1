package app.sendi.chat

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Kirim ulang pesan yang berstatus gagal (sendState 2) dengan id yang sama.
class RetryPendingSendTask(
    private val ctx: Context,
    private val id: String,
    private val model: AppViewModel,
    private val silent: Boolean,
) {
    /**
     * Only failed rows (sendState 2) are resent; a missing row or any other state returns without
     * writing.
     */
    suspend fun run() {
        val located = MessageStore.rowById(ctx, id) ?: return
        if (located.sendState != MessageStore.SEND_FAILED) return // sudah bukan gagal
        val m = located.item
        // Set to 1 before the write, so a repeat call for this id stops at the check above.
        MessageStore.setSendState(ctx, located.chatId, id, MessageStore.SEND_SENDING) // kembali "mengirim…"
        model.writeMessage(
            located.chatId, m.type, m.text, m.imgB64, m.thumbB64,
            model.replyExtra(m.replyToId, m.replyToSenderId, m.replyToThumbB64), id,
            { ok -> model.viewModelScope.launch { retryPendingSendResult(ctx, located, id, ok) } },
            silent,
        )
    }
}

/** Records the outcome of a resent pending message: 0 when it went out, 2 when it failed again. */
internal suspend fun retryPendingSendResult(ctx: Context, located: MessageStore.LocatedRow, id: String, ok: Boolean) {
    MessageStore.setSendState(ctx, located.chatId, id, if (ok) MessageStore.SEND_NORMAL else MessageStore.SEND_FAILED)
}
