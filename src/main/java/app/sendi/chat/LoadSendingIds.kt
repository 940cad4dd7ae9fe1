/*
 * Gathers the msgIds of all messages with sendState 1 across every chat; an unavailable database
 * or any error gives an empty set.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun MessageStore.loadSendingIds(ctx: Context): Set<String> {
    return try {
        val d = db(ctx) ?: return emptySet()
        // LinkedHashSet keeps query order while dropping repeated ids.
        val out = LinkedHashSet<String>()
        d.query(
            "messages",
            arrayOf("msgId"),
            "sendState = ?",
            arrayOf("1"),
            null,
            null,
            null,
        ).use { c ->
            while (c.moveToNext()) {
                c.getString(0)?.let { out.add(it) }
            }
        }
        out
    } catch (_: Throwable) {
        emptySet()
    }
}
