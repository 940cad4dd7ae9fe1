/*
 * Inserts an outgoing text message into local storage for chat chatId under id msgId, in the same
 * way as SendImageTask but without image data.
 */
package app.sendi.chat

import android.content.Context
import java.util.Date

// Insert optimistis pesan teks keluar ke penyimpanan lokal.
class SendTextTask(
    private val ctx: Context,
    private val chatId: String,
    private val msgId: String,
    private val uid: String,
    private val text: String,
    private val replyTo: MessageItem?,
) {
    suspend operator fun invoke() {
        val now = System.currentTimeMillis()
        // Image fields are not passed, so they keep MessageItem's defaults; reply fields follow
        // replyTo as they do for images.
        MessageStore.insertOutgoing(ctx, chatId, MessageItem(
            msgId, uid, "text", text, createdAt = Date(now),
            replyToId = replyTo?.id, replyToSenderId = replyTo?.senderId ?: "",
            replyToThumbB64 = replyTo?.thumbB64,
        ))
    }
}
