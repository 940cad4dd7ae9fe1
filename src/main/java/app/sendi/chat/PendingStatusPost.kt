/*
 * Holds a status post shown before the cloud confirms it, and turns it into a StatusItem so it can
 * be listed beside confirmed posts.
 */
package app.sendi.chat

import java.util.Date

/**
 * منشور حالة متفائل قيد النشر لم تؤكّده السحابة بعد.
 */
data class PendingStatusPost(
    val id: String,
    val type: String,
    val imgB64: String? = null,
    val thumbB64: String? = null,
    val text: String = "",
    val bgColor: Long? = null,
    val caption: String = "",
    val state: String = STATE_SENDING, // sending | failed
    val createdAtMillis: Long = 0L,
    val audience: List<String>? = null,
) {
    /**
     * Copies the shared fields one to one and builds createdAt from createdAtMillis, so a post
     * left at the default 0 gets the epoch start as its time.
     */
    fun toStatusItem() = StatusItem(
        id = id,
        type = type,
        imgB64 = imgB64,
        thumbB64 = thumbB64,
        text = text,
        bgColor = bgColor,
        caption = caption,
        createdAt = Date(createdAtMillis),
        audience = audience,
    )

    /**
     * The two state values named in the comment on state.
     */
    companion object {
        const val STATE_SENDING = "sending"
        const val STATE_FAILED = "failed"
    }
}
