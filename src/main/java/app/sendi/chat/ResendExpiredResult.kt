package app.sendi.chat

import android.content.Context

/**
 * Called from the send callback; ok=false returns the row to state 3, where it can be retried.
 */
suspend fun resendExpiredResult(
    ctx: Context,
    located: MessageStore.LocatedRow,
    id: String,
    ok: Boolean
) {
    // A successful resend clears the send state; a failure marks it expired again.
    MessageStore.setSendState(ctx, located.chatId, id, if (ok) MessageStore.SEND_NORMAL else MessageStore.SEND_EXPIRED)
}
