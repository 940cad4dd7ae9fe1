/*
 * Turns a per-status id provider into a key function indexed by position in statuses.
 */
package app.sendi.chat

internal fun statusViewerItemKey(idProvider: (StatusItem) -> String, statuses: List<StatusItem>): (Int) -> String = { i ->
    idProvider(statuses[i])
}
