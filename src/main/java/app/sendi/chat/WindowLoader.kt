package app.sendi.chat

import android.content.Context

/**
 * Loads one page of message history: up to `limit` rows for [chatId],
 * read through [MessageStore.queryWindow]. Any error, or a missing
 * database, yields an empty list.
 */
internal class WindowLoader(private val ctx: Context, private val chatId: String, private val limit: Int) {
    /**
     * Errors are swallowed, so callers cannot tell a failed read from an empty chat.
     */
    suspend fun load(): List<MessageStore.Row> = try {
        val db = MessageStore.db(ctx)
        if (db == null) emptyList() else MessageStore.queryWindow(db, chatId, limit)
    } catch (_: Throwable) {
        emptyList()
    }
}
