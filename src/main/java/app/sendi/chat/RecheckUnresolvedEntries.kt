package app.sendi.chat

/**
 * Re-check pass over a snapshot of the still-unresolved entries: for each,
 * ask whether the pin now resolves to a profile. On a resolve to someone other
 * than the current user, the entry is upgraded in place.
 *
 * The pass is bounded to the first six entries.
 */
internal suspend fun AppViewModel.recheckUnresolvedEntries(pending: List<ContactEntry>) {
    // At most six lookups per pass; shorter lists are checked whole, and an empty one does
    // nothing.
    pending.take(6).forEach { entry ->
        val resolved = resolvePinProfile(entry.pin)
        // A pin resolving to the current user is never upgraded.
        if (resolved != null && resolved.uid != myUid) {
            upgradeUnresolvedEntry(entry.pin, entry, resolved, false)
        }
    }
}
