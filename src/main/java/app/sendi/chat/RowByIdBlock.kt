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
            // goes to LocatedRow, and column 9 becomes deletedForAll.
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
                // Blank imgB64, thumbB64, replyToId and replyToThumbB64 become null.
                val item = MessageItem(
                    id = c.getString(1) ?: "",
                    senderId = c.getString(2) ?: "",
                    type = c.getString(3) ?: "text",
                    text = c.getString(4) ?: "",
                    imgB64 = c.getString(5)?.takeIf { it.isNotBlank() },
                    thumbB64 = c.getString(6)?.takeIf { it.isNotBlank() },
                    createdAt = if (c.isNull(7)) null else Date(c.getLong(7)),
                    deletedForAll = c.getInt(9) != 0,
                    statusId = c.getString(10),
                    statusSnippet = c.getString(11) ?: "",
                    listingId = c.getString(12),
                    replyToId = c.getString(13)?.takeIf { it.isNotBlank() },
                    replyToSenderId = c.getString(14) ?: "",
                    replyToThumbB64 = c.getString(15)?.takeIf { it.isNotBlank() },
                )
                MessageStore.LocatedRow(chatId, item, c.getInt(8))
            }
        } catch (_: Throwable) {
            // Any failure, including a bad column read, looks the same as a missed lookup.
            null
        }
    }
}
