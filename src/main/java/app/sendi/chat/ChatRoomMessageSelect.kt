/*
 * Message click handler that stores the clicked message in viewerMessage, so composables reading
 * that state recompose showing it.
 */
package app.sendi.chat

import androidx.compose.runtime.MutableState

/** Membuka viewer untuk pesan yang diklik. */
internal class ChatRoomMessageSelect(
    private val viewerMessage: MutableState<MessageItem?>,
) : (MessageItem) -> Unit {
    override fun invoke(clicked: MessageItem) {
        viewerMessage.value = clicked
    }
}
