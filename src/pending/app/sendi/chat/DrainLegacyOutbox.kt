package app.sendi.chat

import android.content.Context

suspend fun AppViewModel.drainLegacyOutbox(context: Context) {
    // A null uid is passed on as an empty string.
    MessageStore.drainLegacyOutbox(context, myUid.orEmpty())
}

/** Files the app kept before [MessageStore]. */
internal object AppState {
    /** The JSON outbox of earlier versions; [MessageStore.drainLegacyOutbox] drains it once. */
    fun legacyOutboxFile(ctx: Context): java.io.File = java.io.File(ctx.filesDir, "outbox.json")
}
