package app.sendi.chat

suspend fun AppViewModel.registerRoomListenersFor(chatId: String, uid: String) {
    // Re-read the open room's chat doc and refresh the room state from it.
    val doc = try {
        SendiApi.getChat(chatId)
    } catch (e: RestException) {
        // Forbidden means access to the room was lost; any read failure still resyncs the inbox.
        if (e.isForbidden) onRoomAccessLost()
        syncInboxNow(); return
    } catch (_: Throwable) { syncInboxNow(); return }
    try {
        if (doc != null) {
            chatRawCache[chatId] = doc
            val chat = doc.toChatItem(chatId)
            roomChat = chat
            // Only replaces an existing inbox entry; a room missing from the list is not added.
            if (chats.any { it.id == chatId })
                chats = chats.map { if (it.id == chatId) chat else it }
            // Own uid is excluded, so only other members' profiles are fetched.
            fetchProfiles(chat.members.toSet() - uid)
            maybeMarkRead(chat)
        }
    } catch (e: RestException) {
        if (e.isForbidden) onRoomAccessLost()
    } catch (_: Throwable) { /* leave the room as-is; the inbox sync below still runs */ }
    // The inbox is pulled whether or not the chat doc could be read.
    syncInboxNow()
}
