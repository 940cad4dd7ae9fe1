/*
 * Returns queryLatestPerChat's result, or an empty map when the database is unavailable or
 * anything throws.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun MessageStore.loadLatestPerChat(ctx: Context): Map<String, MessageStore.Row> =
    try {
        val d = db(ctx)
        if (d == null) emptyMap() else queryLatestPerChat(d)
    } catch (_: Throwable) {
        emptyMap()
    }
