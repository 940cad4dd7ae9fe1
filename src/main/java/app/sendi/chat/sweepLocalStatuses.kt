/*
 * Removes expired local statuses, evicts their full-size cached images, then reloads and
 * republishes both status lists.
 */
package app.sendi.chat

import android.content.Context

suspend fun sweepLocalStatuses(ctx: Context, model: AppViewModel) {
    val swept = StatusStore.sweepExpired(ctx)
    // With nothing expired, reloading and republishing are skipped.
    if (swept.isEmpty()) return
    swept.forEach { ImageCache.evict(ctx, "status_${it.id}_full") }
    model.localStatusItems = StatusStore.loadAll(ctx).map { it.toStatusItem() }
    model.publishStatuses(); model.publishMyStatuses()
}
