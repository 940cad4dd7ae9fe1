package app.sendi.chat

import android.content.Context

/** Records the outcome of a resent pending message: 0 when it went out, 2 when it failed again. */
internal suspend fun retryPendingSendResult(ctx: Context, located: MessageStore.LocatedRow, id: String, ok: Boolean) {
    MessageStore.setSendState(ctx, located.chatId, id, if (ok) 0 else 2)
}
