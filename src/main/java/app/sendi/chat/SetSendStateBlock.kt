package app.sendi.chat

import android.content.ContentValues
import android.content.Context

/**
 * Body of [MessageStore.setSendState]. Updates only the `sendState`
 * column of the row matched by (chatId, msgId); other columns are
 * untouched. Silently no-ops when either the database is gone or the
 * UPDATE throws. Bumps the observe version after the update so
 * collectors re-load.
 */
internal class SetSendStateBlock(
    private val ctx: Context,
    private val chatId: String,
    private val msgId: String,
    private val state: Int,
) {
    suspend fun invoke() {
        try {
            val d = MessageStore.db(ctx) ?: return
            val v = ContentValues().apply { put("sendState", state) }
            d.update("messages", v, "chatId = ? AND msgId = ?",
                arrayOf(chatId, msgId))
            // Bumps even when the UPDATE matched no row. It is skipped only when the database is
            // null or the update throws.
            MessageStore.bump()
        } catch (_: Throwable) {
            // never throw — best-effort only
        }
    }
}
