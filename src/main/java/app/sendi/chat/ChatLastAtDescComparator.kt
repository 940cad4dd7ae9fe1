package app.sendi.chat

/** Chats ordered by last activity, newest first; a missing time sorts as 0. */
internal val chatsLastAtDesc: Comparator<ChatItem> =
    compareByDescending { it.lastAt?.time ?: 0L }
