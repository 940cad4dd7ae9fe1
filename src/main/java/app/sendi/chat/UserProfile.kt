/*
 * Holds one user's profile as immutable data: identity, privacy settings kept as plain strings,
 * contact, block and status lists, and flags. Every field but uid has a default, so a profile can
 * be built from a uid alone. Both computed properties read displayName afresh on each access.
 */
package app.sendi.chat

import java.util.Date

data class UserProfile(
    val uid: String,
    val username: String = "",
    val pin: String = "",
    val e2eKey: String = "",
    val displayName: String = "",
    val about: String = "",
    val photoB64: String? = null,
    val photoVisibility: String = "everyone",
    val aboutVisibility: String = "everyone",
    val lastSeenVisibility: String = "everyone",
    val readReceipts: Boolean = true,
    val online: Boolean = false,
    val lastSeen: Date? = null,
    val contacts: List<String> = emptyList(),
    val contactBook: List<ContactEntry> = emptyList(),
    val blocked: List<String> = emptyList(),
    // Status (stories) privacy.
    val statusPrivacy: String = "contacts",
    val statusExcept: List<String> = emptyList(),
    val statusOnly: List<String> = emptyList(),
    // Chat favorit.
    val favorites: List<String> = emptyList(),
    // Lokasi listing terakhir.
    val lastListingLocation: String = "",
    val mood: String = "",
    val statusUpdatedAt: Long = 0L,
    val machineRole: String = "",
    val isAi: Boolean = false,
    val official: Boolean = false,
    val aiContactEffect: Boolean = false
) {
    /**
     * Uses a fixed fallback label when displayName is empty or only whitespace.
     */
    val displayLabel: String get() = if (displayName.isBlank()) "Pengguna SendiApp" else displayName
    val initials: String get() {
        val src = displayName.ifBlank { "S" }.trim()
        val parts = src.split(" ").filter { it.isNotEmpty() }
        // Empty pieces from doubled spaces are filtered out first, then the first letter of up to
        // two words is uppercased: "budi  santoso putra" gives "BS".
        val t = parts.take(2).joinToString("") { it.first().uppercaseChar().toString() }
        return t.ifBlank { "S" }
    }
}
