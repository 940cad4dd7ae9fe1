package app.sendi.chat

import java.util.Date

/**
 * Only id is required; other fields default (type "text", empty strings, null ids), so partially
 * filled messages still construct.
 */
data class MessageItem(
    val id: String,
    val senderId: String = "",
    val type: String = "text",
    val text: String = "",
    val imgB64: String? = null,
    val thumbB64: String? = null,
    val createdAt: Date? = null,
    val deletedForAll: Boolean = false,
    val statusId: String? = null,
    val statusSnippet: String = "",
    val listingId: String? = null,
    val replyToId: String? = null,
    val replyToSenderId: String = "",   // sender id of the quoted message
    val replyToThumbB64: String? = null // thumbnail of the quoted message
)
