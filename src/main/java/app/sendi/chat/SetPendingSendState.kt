package app.sendi.chat

import android.content.Context

/** Record a message's send state: 0 when it was sent, 2 when it failed. */
internal suspend fun AppViewModel.setPendingSendState(
    ctx: Context, located: MessageStore.LocatedRow, id: String, ok: Boolean
) {
    // Only 0 or 2 is ever written here, so ok alone picks the state.
    MessageStore.setSendState(ctx, located.chatId, id, if (ok) MessageStore.SEND_NORMAL else MessageStore.SEND_FAILED)
}
