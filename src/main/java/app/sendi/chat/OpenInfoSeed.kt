package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

/**
 * First media on disk within a short grace window, or null when the window
 * expires — the reactive collector fills in instead.
 */
internal class OpenInfoSeed(
    private val ctx: Context,
    private val chatId: String,
) {
    /**
     * After 300 ms the load is cancelled and null returned, unlike an empty list found in time.
     */
    suspend operator fun invoke(): List<MessageItem>? =
        withTimeoutOrNull(300L) {
            MessageStore.loadMedia(ctx, chatId)
        }
}
