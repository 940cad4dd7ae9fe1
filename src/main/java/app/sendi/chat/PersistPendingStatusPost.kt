/*
 * Serializes a pending status post to JSON and writes it into the status outbox directory as a
 * file named after its id.
 */
package app.sendi.chat

import java.io.File

/** Persist a [PendingStatusPost] to the on-disk outbox. */
internal fun AppViewModel.persistPendingStatusPost(entry: PendingStatusPost, ctx: android.content.Context) {
    // Any failure, whether building the JSON or writing the file, is swallowed, so the caller
    // never learns whether the post was saved.
    try {
        // Missing optional fields are stored as JSON null rather than left out; a present audience
        // is stored as a JSON array.
        val json = org.json.JSONObject()
            .put("type", entry.type)
            .put("imgB64", entry.imgB64 ?: org.json.JSONObject.NULL)
            .put("thumbB64", entry.thumbB64 ?: org.json.JSONObject.NULL)
            .put("text", entry.text)
            .put("bgColor", entry.bgColor ?: org.json.JSONObject.NULL)
            .put("caption", entry.caption)
            .put("state", entry.state)
            .put("createdAtMillis", entry.createdAtMillis)
            .put("audience", entry.audience?.let { org.json.JSONArray(it) } ?: org.json.JSONObject.NULL)
        // writeText replaces an existing file, so saving the same id again keeps only the latest
        // state.
        File(statusOutboxDir(ctx), "${entry.id}.json").writeText(json.toString())
    } catch (_: Throwable) {
        // best-effort persistence
    }
}
