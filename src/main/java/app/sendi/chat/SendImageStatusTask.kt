/*
 * Sets the final send state of an outgoing image message from ok.
 */
package app.sendi.chat

import android.content.Context

class SendImageStatusTask(
    private val ctx: Context,
    private val chatId: String,
    private val msgId: String,
    private val ok: Boolean,
) {
    suspend operator fun invoke() {
        // When ok is false, the row is marked failed, which RetryPendingSendTask can later resend.
        MessageStore.setSendState(ctx, chatId, msgId, if (ok) MessageStore.SEND_NORMAL else MessageStore.SEND_FAILED)
    }
}
