/*
 * Sends a status retraction to the audience as an envelope keyed "status_" plus the id, with text
 * and caption emptied; any relay error is swallowed.
 */
package app.sendi.chat

import org.json.JSONObject

internal suspend fun deleteStatusEnvelope(statusId: String, uid: String, mineItem: StatusItem, audience: List<String>) {
    try {
        val nowMs = System.currentTimeMillis()
        // When the item has no createdAt, the current time is used, so createdAt and retractedAt
        // are then equal.
        val body = JSONObject().put("kind","status").put("id",statusId).put("uid",uid)
            .put("type",mineItem.type).put("createdAt", mineItem.createdAt?.time ?: nowMs)
            .put("retractedAt", nowMs).put("text","").put("caption","")
        SendiApi.sendEnvelope("status_$statusId", audience, body, 86400)
    } catch (_: Throwable) {
        // Kegagalan relay diabaikan.
    }
}
