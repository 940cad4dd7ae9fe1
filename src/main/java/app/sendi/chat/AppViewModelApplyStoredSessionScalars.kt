package app.sendi.chat

import android.content.Context

internal suspend fun AppViewModel.applyStoredSessionScalars(ctx: Context, uid: String) {
    val s = ProfileStore.loadSession(ctx, uid) ?: return
    if (!sessionStarted || myUid != uid) return      // user switched — drop stale cache
    // Values already in memory win, and the cache only fills an empty set.
    if (verifiedUids.isEmpty() && s.verifiedUids.isNotEmpty()) verifiedUids = s.verifiedUids
    if (officialUids.isEmpty() && s.officialUids.isNotEmpty()) officialUids = s.officialUids
    // Last-known premium as a fast prior.
    if (s.premium) iAmPremium = true
    // Restore local "already viewed" status markers from the last 24 hours.
    val dayAgo = System.currentTimeMillis() - 24L * 60 * 60 * 1000
    var introducedNewViews = false
    for ((sid, ts) in s.viewedStatusAt) {
        // Markers already in memory are kept, and cached ones only add new ids.
        if (ts > dayAgo && sid !in viewedStatusAt) {
            viewedStatusAt[sid] = ts
            introducedNewViews = true
        }
    }
    if (introducedNewViews) {
        // Keep the viewed-id set in step with the restored markers.
        myViewedStatusIds = myViewedStatusIds + viewedStatusAt.keys
    }
}
