package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

/**
 * First window rows on disk within a short grace window, or null when the
 * window expires — the reactive collector fills in instead.
 */
internal class OpenRoomRows(
    private val ctx: Context,
    private val chatId: String,
    private val model: AppViewModel,
) {
    suspend operator fun invoke(): List<MessageStore.Row>? =
        withTimeoutOrNull(300L) {
            // Uses the same roomMessageLimit as OpenRoom, and returns null if 300 ms pass first.
            MessageStore.loadWindow(ctx, chatId, model.roomMessageLimit)
        }
}
