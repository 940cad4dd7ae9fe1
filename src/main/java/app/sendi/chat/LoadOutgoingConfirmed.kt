/*
 * Collects every message from one sender whose sendState is 0, across all chats, and tags each
 * with its chat id; any error yields an empty list.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun MessageStore.loadOutgoingConfirmed(
    ctx: Context,
    senderId: String,
): List<MessageStore.LocatedRow> {
    return try {
        val d = db(ctx) ?: return emptyList()
        val out = ArrayList<MessageStore.LocatedRow>()
        d.query(
            "messages",
            arrayOf("chatId") + COLUMNS,
            "senderId = ? AND sendState = ?",
            arrayOf(senderId, "0"),
            null,
            null,
            null,
        ).use { c ->
            while (c.moveToNext()) {
                // Column 0 is chatId, so the message columns start at index 1; rows with a null
                // chatId are skipped.
                val chat = c.getString(0) ?: continue
                val row = cursorRow(c, 1)
                out.add(MessageStore.LocatedRow(chat, row.item, row.sendState))
            }
        }
        out
    } catch (_: Throwable) {
        emptyList()
    }
}
