package app.sendi.chat

import android.content.Context

import java.util.Date

/**
 * Body of [MessageStore.rowById]. Looks up a message's row by its
 * [msgId]. Returns null when the id isn't in the local store, the row has
 * no chatId, or any throwable is raised.
 */
internal class RowByIdBlock(
    private val ctx: Context,
    private val msgId: String,
) {
    suspend fun invoke(): MessageStore.LocatedRow? {
        return try {
            val d = MessageStore.db(ctx) ?: return null
            // chatId is prepended to COLUMNS, so every row column sits one index later. Column 8
            // goes to LocatedRow, and column 9 becomes the sending flag.
            d.query(
                "messages",
                arrayOf("chatId") + MessageStore.COLUMNS,
                "msgId = ?",
                arrayOf(msgId),
                null, null, null, "1",
            ).use { c ->
                if (!c.moveToFirst()) return null
                // A row with no chatId cannot be located, so it is treated as not found.
                val chatId = c.getString(0) ?: return null
                // Blank contentUrl, fileName, reaction and deliveredTo become null.
                val item = MessageItem(
                    sender = c.getString(1) ?: "",
                    senderKey = c.getString(2) ?: "",
                    kind = c.getString(3) ?: "text",
                    text = c.getString(4) ?: "",
                    contentUrl = c.getString(5)?.takeIf { it.isNotBlank() },
                    fileName = c.getString(6)?.takeIf { it.isNotBlank() },
                    at = if (c.isNull(7)) null else Date(c.getLong(7)),
                    sending = c.getInt(9) != 0,
                    msgId = c.getString(10),
                    ackOf = c.getString(11) ?: "",
                    clientMsgId = c.getString(12),
                    reaction = c.getString(13)?.takeIf { it.isNotBlank() },
                    reactionTarget = c.getString(14) ?: "",
                    deliveredTo = c.getString(15)?.takeIf { it.isNotBlank() },
                )
                MessageStore.LocatedRow(chatId, item, c.getInt(8))
            }
        } catch (_: Throwable) {
            // Any failure, including a bad column read, looks the same as a missed lookup.
            null
        }
    }
}
