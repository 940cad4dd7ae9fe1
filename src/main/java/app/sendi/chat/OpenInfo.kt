package app.sendi.chat

import android.content.Context

/**
 * Lists the media in info mode. The equality guard skips updates when the
 * media list itself is unchanged and drops emissions that lost the race to a
 * chat switch.
 */
internal class OpenInfo(
    private val ctx: Context,
    private val chatId: String,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        // Collects until cancelled; rows for a chat that is no longer in info mode are dropped.
        MessageStore.observeMedia(ctx, chatId).collect { rows ->
            if (model.infoChatId == chatId && model.infoMessages != rows) {
                model.infoMessages = rows
            }
        }
    }
}
