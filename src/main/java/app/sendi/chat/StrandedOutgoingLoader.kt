package app.sendi.chat

import android.content.Context

/**
 * Loads outgoing messages from [senderId] that are stranded: either still
 * sending (sendState 1) and created before [staleSendingBeforeMillis], or
 * already failed (sendState 2).
 *
 * The failed half is not time-filtered; the time window only applies to
 * messages still marked as sending (see the query's WHERE clause).
 *
 * Bounded to one page (oldest 50) rather than a cursor loop. Any error
 * yields an empty list.
 */
internal class StrandedOutgoingLoader(
    private val ctx: Context,
    private val senderId: String,
    private val staleSendingBeforeMillis: Long,
) {
    suspend fun load(): List<MessageStore.LocatedRow> {
        val results = mutableListOf<MessageStore.LocatedRow>()
        return try {
            val db = MessageStore.db(ctx)
            if (db != null) {
                // Placeholders bind in order: senderId and "2" fill the failed group, then
                // senderId, "1" and the cutoff fill the stale-sending group. Sorting ascending
                // with limit "50" keeps the oldest rows.
                db.query(
                    "messages",
                    arrayOf("chatId") + MessageStore.COLUMNS,
                    "(senderId = ? AND sendState = ?) OR (senderId = ? AND sendState = ? AND createdAtMillis < ?)",
                    arrayOf(
                        senderId,
                        "2",
                        senderId,
                        "1",
                        staleSendingBeforeMillis.toString(),
                    ),
                    null, null, "createdAtMillis ASC", "50",
                ).use { c ->
                    while (c.moveToNext()) {
                        // Rows with a null chatId are skipped, so a page can hold fewer than 50
                        // entries.
                        val chatId = c.getString(0) ?: continue
                        // Columns are offset by one here: 0 is `chatId`
                        // (selected separately, above), so MessageStore.COLUMNS
                        // starts at cursor index 1, not 0.
                        val row = MessageStore.cursorRow(c, 1)
                        results += MessageStore.LocatedRow(chatId, row.item, row.sendState)
                    }
                }
            }
            results
        } catch (_: Throwable) {
            // Any failure drops the rows already collected, so callers never see a partial page.
            emptyList()
        }
    }
}
