package app.sendi.chat

import java.util.Date

/**
 * Sends a pending status post to its audience, then records it as an own
 * status and drops the queue entry.
 */
internal suspend fun AppViewModel.writeStatusPost(entry: PendingStatusPost, uid: String) {
    // Without a stored audience, fall back to all contacts except the own uid.
    val audience = entry.audience ?: (myProfile?.contacts ?: emptyList())
        .filter { it != uid }.distinct()
    var ok = true
    // An empty audience sends nothing and leaves ok true, so the post is still recorded and
    // dequeued.
    if (audience.isNotEmpty()) {
        ok = sendSealedOrPlain(
            "status_${entry.id}", audience, statusPostData(entry, uid), 86400,
        )
    }
    if (ok) {
        // Expiry is the creation time plus 86,400,000 ms, which is 24 hours.
        persistOwnStatusRecord(
            entry.toStatusItem().copy(
                uid = uid,
                createdAt = Date(entry.createdAtMillis),
                expireAt = Date(entry.createdAtMillis + StoredStatus.WINDOW_MS),
            )
        )
        removePendingStatusPost(entry.id)
    } else {
        // Keep the entry, marked failed, so it can be retried.
        markPendingStatusPost(entry.id, "failed")
        notifyUser("Status gagal terposting. Ketuk statusnya di Pembaruan untuk mencoba lagi.")
    }
}
