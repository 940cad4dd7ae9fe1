/*
 * Holds one saved contact; every field has a default, so it can be built with no arguments.
 */
package app.sendi.chat

import java.util.Date

data class ContactEntry(
    val uid: String = "",
    val pin: String = "",
    val savedName: String = "",
    val addedAt: Date? = null
)
