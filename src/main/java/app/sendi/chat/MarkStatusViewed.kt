package app.sendi.chat

import android.content.Context
import org.json.JSONObject

/** Viewing a status stores it, republishes the status list, caches its
 * full image and tells the author (a read receipt for statuses). */
internal suspend fun AppViewModel.markStatusViewed(ctx: Context, item: StatusItem, statusId: String, uid: String) {
    StatusStore.upsert(ctx, StoredStatus.from(item, false))
    // The list is rebuilt from the store, so published statuses match what was persisted.
    localStatusItems = StatusStore.loadAll(ctx).map { it.toStatusItem() }
    publishStatuses()
    // Keep a per-status copy of the full image.
    item.imgB64?.takeIf { item.type == "image" }?.let {
        ImageCache.persistEnvelope(ctx, "status_${statusId}_full", it)
    }
    // No receipt for a blank author or one's own status; a failed send is ignored.
    if (item.uid.isNotBlank() && item.uid != uid) runCatching {
        val payload = JSONObject().put("kind", "statusView").put("statusId", statusId)
            .put("viewerUid", uid).put("authorUid", item.uid).put("at", System.currentTimeMillis())
        SendiApi.sendEnvelope("status_views", listOf(item.uid), payload, 86400)
    }
}
