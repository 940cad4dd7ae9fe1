/*
 * Converts a status between its in-memory StatusItem form and a persistable record that stores
 * times as epoch milliseconds. from() fills in missing times and starts with no viewers.
 * toStatusItem() rebuilds Dates from the stored millis and passes an empty list and null as its
 * two trailing arguments.
 */
package app.sendi.chat

import java.util.Date

/**
 * A status as persisted on-device.
 */
data class StoredStatus(
    val id: String,
    val uid: String,
    val type: String,
    val imgB64: String?,
    val thumbB64: String?,
    val text: String,
    val bgColor: Long?,
    val caption: String,
    val createdAtMillis: Long,
    val expireAtMillis: Long,
    val audience: List<String>?,
    val mine: Boolean,                 // whether this item is from the owner (not a contact)
    val viewers: Map<String, Long>     // uid -> seenAtMillis
) {
    /** Re-hydrate the in-memory model the viewer UI renders. */
    fun toStatusItem(): StatusItem = StatusItem(
        id, uid, type, imgB64, thumbB64,
        text, bgColor, caption,
        Date(createdAtMillis), audience,
        Date(expireAtMillis), emptyList(), null,
    )

    companion object {
        /** 24h lifetime. */
        const val WINDOW_MS = 24L * 60 * 60 * 1000

        fun from(item: StatusItem, mine: Boolean): StoredStatus {
            // A null createdAt falls back to the current time, so the expiry becomes that time
            // plus WINDOW_MS. For example, a created value of 1,000 with a null expireAt gives an
            // expireAtMillis of 86,401,000.
            val created = item.createdAt?.time ?: System.currentTimeMillis()
            // The viewers map always starts empty here, whatever the StatusItem holds.
            return StoredStatus(
                id = item.id, uid = item.uid, type = item.type,
                imgB64 = item.imgB64, thumbB64 = item.thumbB64,
                text = item.text, bgColor = item.bgColor, caption = item.caption,
                createdAtMillis = created,
                expireAtMillis = item.expireAt?.time ?: (created + WINDOW_MS),
                audience = item.audience, mine = mine, viewers = emptyMap(),
            )
        }
    }
}
