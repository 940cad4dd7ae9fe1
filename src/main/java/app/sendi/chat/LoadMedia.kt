/*
 * Returns queryMedia's items for a chat; an unavailable database or any error yields an empty
 * list.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun MessageStore.loadMedia(
    ctx: Context,
    chatId: String,
): List<MessageItem> =
    try {
        val d = db(ctx)
        if (d == null) emptyList() else queryMedia(d, chatId)
    } catch (_: Throwable) {
        emptyList()
    }
