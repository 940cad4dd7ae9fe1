package app.sendi.chat

// ---- Profile fetch (batch-first, fall back per-uid) ---------------------
/**
 * Resolve a set of uids into cached [UserProfile] entries.
 *
 * Strategy:
 *   1. Batch-fetch `wanted` via usersBatch → fill cache for whatever it returned.
 *      If the batch call fails, give up.
 *   2. For any uids it didn't return, fall back to the per-uid `getUser` call.
 *
 * Failures are silenced.
 *
 * FRESHNESS CACHE: stamps profileFetchAt[uid] on SUCCESS only.
 */
suspend fun AppViewModel.fetchProfilesFor(wanted: List<String>) {
    // Batch path
    val remaining: List<String> = try {
        val found = SendiApi.usersBatch(wanted)
        for ((k, v) in found) {
            applyProfile(v.toUserProfile(k))
            profileFetchAt[k] = System.currentTimeMillis()
        }
        // Uids the batch omitted go to the per-uid path; list minus set drops every duplicate of a
        // returned uid.
        wanted - found.keys
    } catch (_: Throwable) {
        // A thrown batch call ends the whole fetch, so the fallback covers only omissions.
        return
    }
    // Per-uid fallback for whatever batch missed
    for (id in remaining) {
        try {
            val o = SendiApi.getUser(id)
            // A null user leaves that uid unstamped.
            if (o != null) {
                applyProfile(o.toUserProfile(id))
                profileFetchAt[id] = System.currentTimeMillis()
            }
        } catch (_: Throwable) {}
    }
}
