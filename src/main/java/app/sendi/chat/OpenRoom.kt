package app.sendi.chat

import android.content.Context

/**
 * Reactive newest-window tracking: each emission of the chat's newest window
 * is applied while that chat is still the open room.
 */
internal class OpenRoom(
    private val ctx: Context,
    private val chatId: String,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        // The limit is read once when collection starts; a later change needs a new collector.
        MessageStore.observeWindow(ctx, chatId, model.roomMessageLimit).collect { fresh ->
            if (model.openRoomId == chatId) {
                model.applyRoomRows(fresh)
            }
        }
    }
}
