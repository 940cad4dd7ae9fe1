package app.sendi.chat

/**
 * Looks up the chat and commits the message to it. If the chat can't be
 * loaded, the user is told (unless silent) and the callback gets false.
 */
private suspend fun AppViewModel.writeMessage(
    chatId: String, type: String, text: String,
    imgB64: String, thumbB64: String, extra: Map<String, Any?>,
    msgId: String, onWriteResult: ((Boolean) -> Unit)?,
    silent: Boolean,
) {
    // Any exception from the lookup or conversion becomes null, so a failed load is handled like a
    // missing chat.
    val chat = runCatching {
        SendiApi.getChat(chatId)?.let { it.toChatItem(chatId) }
    }.getOrNull()
    if (chat == null) {
        if (!silent) notifyUser("Pesan gagal terkirim — obrolan tidak ditemukan.")
        // The callback gets false even when silent.
        onWriteResult?.invoke(false)
        return
    }
    commitMessage(chat, type, text, imgB64, thumbB64, extra, msgId, onWriteResult, silent)
}
