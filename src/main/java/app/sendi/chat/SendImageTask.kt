/*
 * Inserts an outgoing image message, with its full image and thumbnail, into local storage for
 * chat chatId under id msgId.
 */
package app.sendi.chat

import android.content.Context
import java.util.Date

// Insert optimistis pesan gambar keluar ke penyimpanan lokal.
class SendImageTask(
    private val ctx: Context,
    private val chatId: String,
    private val msgId: String,
    private val uid: String,
    private val text: String,
    private val imgB64: String?,
    private val thumbB64: String?,
    private val replyTo: MessageItem?,
) {
    suspend operator fun invoke() {
        // The creation time comes from the device clock, not from the server.
        val now = System.currentTimeMillis()
        // Reply fields are copied from replyTo; with no reply, the id and thumbnail are null and
        // the sender id falls back to an empty string.
        MessageStore.insertOutgoing(ctx, chatId, MessageItem(
            msgId, uid, "image", text,
            imgB64 = imgB64, thumbB64 = thumbB64, createdAt = Date(now),
            replyToId = replyTo?.id, replyToSenderId = replyTo?.senderId ?: "",
            replyToThumbB64 = replyTo?.thumbB64,
        ))
    }
}
