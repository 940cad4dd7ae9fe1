/*
 * Marks a just-sent message as normal on success, or as failed otherwise.
 */
package app.sendi.chat

import android.content.Context

suspend fun setSendStateAfterSend(ctx: Context, chatId: String, msgId: String, ok: Boolean) {
    MessageStore.setSendState(ctx, chatId, msgId, if (ok) MessageStore.SEND_NORMAL else MessageStore.SEND_FAILED)
}
