/*
 * Adapts a per-status content-type function to lookup by index into statuses.
 */
package app.sendi.chat

internal fun statusViewerItemContentType(contentType: (StatusItem) -> Any?, statuses: List<StatusItem>): (Int) -> Any? = { i ->
    contentType(statuses[i])
}
