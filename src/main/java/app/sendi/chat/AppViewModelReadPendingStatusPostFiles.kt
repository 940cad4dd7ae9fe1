/*
 * Rebuilds queued status posts from the JSON files in the status outbox directory and marks each
 * one as failed. A file that cannot be read or parsed is skipped, and a failure while listing the
 * directory gives an empty list.
 */
package app.sendi.chat

import android.content.Context
import org.json.JSONObject

internal fun AppViewModel.readPendingStatusPostFiles(ctx: Context): List<PendingStatusPost> = runCatching {
    statusOutboxDir(ctx).listFiles { f ->
        f.extension == "json"
    }?.mapNotNull { f -> runCatching {
        val o = JSONObject(f.readText())
        // The file name without its extension becomes the post id. Blank image strings become
        // null, and so does a missing or null bgColor or audience. Blank audience entries are
        // dropped.
        PendingStatusPost(
            id = f.nameWithoutExtension,
            type = o.optString("type", "text"),
            imgB64 = o.optString("imgB64").takeUnless { it.isBlank() },
            thumbB64 = o.optString("thumbB64").takeUnless { it.isBlank() },
            text = o.optString("text"),
            bgColor = if (o.isNull("bgColor")) null else o.optLong("bgColor"),
            caption = o.optString("caption"),
            state = "failed",
            createdAtMillis = o.optLong("createdAtMillis"),
            audience = if (o.isNull("audience")) null else o.optJSONArray("audience").let { arr ->
                (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr?.optString(i)?.takeIf { it.isNotBlank() } }
            }
        )
    }.getOrNull() } ?: emptyList()
}.getOrDefault(emptyList())
