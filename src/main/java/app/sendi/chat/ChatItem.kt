package app.sendi.chat

import java.util.Date

/**
 * A chat is either a 1:1 ("dm") or a group ("group").
 */
data class ChatItem(
    val id: String,
    val type: String = "dm",
    val members: List<String> = emptyList(),
    val admins: List<String> = emptyList(),
    val name: String = "",
    val createdBy: String = "",
    val lastMessage: String = "",
    val lastMessageId: String? = null,
    val lastSenderId: String = "",
    val lastAt: Date? = null,
    val unread: Map<String, Long> = emptyMap(),
    val typing: Map<String, Date?> = emptyMap(),
    val archivedBy: List<String> = emptyList(),
    // uid -> when the latest message was delivered to that user.
    val deliveredAt: Map<String, Date?> = emptyMap(),
    // uid -> when that user read the chat.
    val readAt: Map<String, Date?> = emptyMap(),
    // uid -> when that user cleared the chat. Messages at/before this date
    // count as cleared for them.
    val clearedAt: Map<String, Date?> = emptyMap(),
    val pinnedBy: List<String> = emptyList(),  // uids who pinned this chat
    val photoB64: String? = null               // base64-encoded photo
) {
    /**
     * First member that isn't me, in list order; null when no one else is listed.
     */
    fun otherUid(myUid: String): String? = members.firstOrNull { it != myUid }
    fun myUnread(myUid: String): Long = unread[myUid] ?: 0L
    val isGroup: Boolean get() = type == "group"
    fun myClearedAt(myUid: String): Date? = clearedAt[myUid]
    fun isClearedFor(myUid: String): Boolean {
        val cleared = clearedAt[myUid] ?: return false
        // A clear with no recorded last message counts as covering the whole chat.
        val last = lastAt ?: return true
        // Equal timestamps count as cleared; only a strictly later last message reopens it.
        return !last.after(cleared)
    }
}
