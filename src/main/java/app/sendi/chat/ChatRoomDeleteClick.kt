package app.sendi.chat

import androidx.compose.runtime.MutableState

/**
 * Hanya pesan milik kita yang belum dihapus untuk semua yang bisa dijadikan target hapus.
 */
internal class ChatRoomDeleteClick(
    private val msg: MessageItem,
    private val myUid: String,
    private val deleteTarget: MutableState<MessageItem?>,
) : () -> Unit {
    override fun invoke() {
        // Taps on other people's messages, or on ones already deleted for everyone, do nothing.
        if (msg.senderId == myUid && !msg.deletedForAll) {
            deleteTarget.value = msg
        }
    }
}
