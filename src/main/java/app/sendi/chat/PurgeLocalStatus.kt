package app.sendi.chat

import android.content.Context

/** Remove all local copies (StatusStore + in-memory + cache) of a status. */
internal suspend fun AppViewModel.purgeLocalStatus(ctx: Context, statusId: String) {
    // Remove from StatusStore.
    StatusStore.remove(ctx, statusId)

    // Update in-memory collections.
    localStatusItems = StatusStore.loadAll(ctx).map { s -> s.toStatusItem() }
    // Both views are republished because the purged status may appear in either.
    publishStatuses()
    publishMyStatuses()

    // Delete cached full-res image.
    ImageCache.evict(ctx, "status_${statusId}_full")
}
