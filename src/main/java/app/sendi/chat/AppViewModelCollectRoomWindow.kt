/*
 * Feeds every message window emitted for one chat into a RoomWindowCollector.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun AppViewModel.collectRoomWindow(ctx: Context, chatId: String) {
    MessageStore.observeWindow(ctx, chatId, roomMessageLimit)
        .collect(RoomWindowCollector(this@collectRoomWindow, chatId))
}
