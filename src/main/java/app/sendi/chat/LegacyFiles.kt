package app.sendi.chat

import android.content.Context

/** Files the app kept before [MessageStore]. */
internal object LegacyFiles {
    /** The JSON outbox of earlier versions; [MessageStore.drainLegacyOutbox] drains it once. */
    fun legacyOutboxFile(ctx: Context): java.io.File = java.io.File(ctx.filesDir, "outbox.json")
}
