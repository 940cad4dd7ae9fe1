package app.sendi.chat

import kotlinx.coroutines.flow.FlowCollector

// FlowCollector that forwards each emitted row window to AppViewModel.applyRoomRows,
// guarded by the openRoomId matching the room being observed (i.e. the user is still
// looking at the same chat) so stale emissions from a previous room are not applied.
internal class RoomWindowCollector(
    private val model: AppViewModel,
    private val chatId: String
) : FlowCollector<List<MessageStore.Row>> {
    override suspend fun emit(value: List<MessageStore.Row>) {
        // openRoomId is read on every emission, so a later room switch takes effect at once.
        if (model.openRoomId == chatId) model.applyRoomRows(value)
    }
}
