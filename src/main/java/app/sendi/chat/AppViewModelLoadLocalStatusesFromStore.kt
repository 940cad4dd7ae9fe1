package app.sendi.chat

import android.content.Context
import java.util.Date

/**
 * Expired records are swept first so the load below never turns them into items.
 */
internal suspend fun AppViewModel.loadLocalStatusesFromStore(ctx: Context, uid: String) {
    // Expire old statuses before loading. Each newly-swept status also
    // drops its own full-size image.
    val removed = StatusStore.sweepExpired(ctx)
    for (e in removed) {
        ImageCache.evict(ctx, "status_" + e.id + "_full")
    }
    val records = StatusStore.loadAll(ctx)
    // Async local-cache read can return AFTER the user has wiped & switched to a
    // different account; applying this snapshot then would resurface the previous
    // user's "My status" rings. Drop it.
    if (!sessionStarted || myUid != uid) return
    localStatusItems = records.map { it.toStatusItem() }
    // Seed my own posted statuses' viewer maps from the local cache.
    // Union the local cache into the in-memory viewer map (never clobber a
    // fresher in-memory list).
    val cachedViewed = records
        .filter { it.mine && it.viewers.isNotEmpty() }
        .associate { it.id to it.viewers.mapValues { (_, ts) -> Date(ts) } }
    // With map plus, the right side wins, so in-memory viewers replace cached ones per status id.
    if (cachedViewed.isNotEmpty()) myStatusViews = cachedViewed + myStatusViews
    publishStatuses(); publishMyStatuses()
}
