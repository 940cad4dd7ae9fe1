/*
 * Inserts an outgoing message row, then calls bump(); a null database or any thrown error ends it
 * silently.
 */
package app.sendi.chat

import android.content.Context

// -- writer: our outgoing bubble --

internal suspend fun MessageStore.insertOutgoing(
    ctx: Context,
    chatId: String,
    item: MessageItem,
) {
    try {
        val d = db(ctx) ?: return
        // sendState 1 = still sending
        insertRow(d, chatId, item, SEND_SENDING)
        bump()
    } catch (_: Throwable) {
    }
}
