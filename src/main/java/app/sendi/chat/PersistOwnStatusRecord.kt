package app.sendi.chat

import android.content.Context

/** Persist a newly-posted own status to the local [StatusStore] and update
 * the in-memory `localStatusItems` so the UI updates instantly. */
internal suspend fun AppViewModel.persistOwnStatusRecord(
    ctx: Context,
    item: StatusItem,
) {
    StatusStore.upsert(ctx, StoredStatus.from(item, true))
    // Reload the whole store so the in-memory list mirrors disk, not only this item.
    localStatusItems = StatusStore.loadAll(ctx).map { s -> s.toStatusItem() }
    publishMyStatuses()
}
