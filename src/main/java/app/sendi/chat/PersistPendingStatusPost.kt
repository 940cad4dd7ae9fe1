package app.sendi.chat

import java.io.File

/** Persist a [PendingStatusPost] to the on-disk outbox. */
internal fun AppViewModel.persistPendingStatusPost(p: PendingStatusPost, ctx: android.content.Context) {
    try {
        // Absent optional fields are written as JSONObject.NULL, so each key stays present instead
        // of being dropped.
        val json = org.json.JSONObject()
            .put("type", p.type)
            .put("imgB64", p.imgB64 ?: org.json.JSONObject.NULL)
            .put("thumbB64", p.thumbB64 ?: org.json.JSONObject.NULL)
            .put("text", p.text)
            .put("bgColor", p.bgColor ?: org.json.JSONObject.NULL)
            .put("caption", p.caption)
            .put("state", p.state)
            .put("createdAtMillis", p.createdAtMillis)
            .put("audience", p.audience?.let { org.json.JSONArray(it) } ?: org.json.JSONObject.NULL)
        // Named by id, so persisting the same post again overwrites its earlier file.
        File(statusOutboxDir(ctx), "${p.id}.json").writeText(json.toString())
    } catch (_: Throwable) {
        // best-effort persistence
    }
}
