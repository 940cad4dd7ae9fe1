package app.sendi.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray

// This file holds one section of the AppViewModel class: the actions for blocking and unblocking users
// and for renaming a group or changing its members. It relies on the members listed below, which are
// declared in the other sections of the class.
//
// Members used here, declared elsewhere:
//   private suspend fun mutateMyCard(fields: Map<String, Any?>): Boolean
//   private suspend fun mutateMyCard(transform: (JSONObject) -> Unit): Boolean
//   val myUid: String?
//   val myProfile: UserProfile?
//   val chats: List<ChatItem>
//   val roomChat: ChatItem?
//   fun notifyUser(message: String)
//   private suspend fun mutateChat(chatId: String, fields: Map<String, Any?>): Boolean
//   private suspend fun mutateChat(chatId: String, transform: (JSONObject) -> Unit): Boolean
//   private fun bookJsonOf(book: List<ContactEntry>): JSONArray
class AppViewModel : ViewModel() {

    fun blockUser(otherUid: String) {
        // Without a signed-in user nothing is changed.
        myUid ?: return
        // The contact book is filtered when the call is made, before the coroutine starts. The
        // blocked and contacts lists below are read from myProfile when the transform runs.
        val book = myProfile?.contactBook.orEmpty().filterNot { it.uid == otherUid }
        viewModelScope.launch {
            try {
                mutateMyCard { card ->
                    val blockedList = myProfile?.blocked.orEmpty().toMutableList()
                    // Skips adding the uid again, so blocking the same user twice leaves one
                    // entry.
                    if (otherUid !in blockedList) blockedList.add(otherUid)
                    val blockedArr = JSONArray()
                    blockedList.forEach { blockedArr.put(it) }
                    card.put("blocked", blockedArr)
                    val friendsArr = JSONArray()
                    val friends = myProfile?.contacts.orEmpty().filterNot { it == otherUid }
                    friends.forEach { friendsArr.put(it) }
                    card.put("contacts", friendsArr)
                    card.put("contactBook", bookJsonOf(book))
                }
            } catch (_: Throwable) {
                notifyUser("Gagal memblokir. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    fun unblockUser(otherUid: String) {
        myUid ?: return
        viewModelScope.launch {
            try {
                mutateMyCard { card ->
                    val blocked = myProfile?.blocked.orEmpty().filterNot { it == otherUid }
                    val blockedArr = JSONArray()
                    blocked.forEach { blockedArr.put(it) }
                    card.put("blocked", blockedArr)
                }
            } catch (_: Throwable) {
                notifyUser("Gagal membuka blokir. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    private fun iAmAdmin(chatId: String): Boolean {
        val my = myUid ?: return false
        val chat = chats.firstOrNull { it.id == chatId }
            ?: roomChat?.takeIf { it.id == chatId }
            ?: return false // data belum termuat — tolak
        return my in chat.admins
    }

    fun renameGroup(chatId: String, newName: String) {
        val name = newName.trim()
        if (name.isBlank() || !iAmAdmin(chatId)) return
        viewModelScope.launch {
            // The trimmed name is capped at 60 characters; a 75-character name is stored as its
            // first 60.
            try { mutateChat(chatId, mapOf("name" to name.take(60))) }
            catch (_: Throwable) { notifyUser("Gagal mengganti nama grup. Periksa koneksi lalu coba lagi.") }
        }
    }

    fun addGroupMember(chatId: String, otherUid: String) {
        if (!iAmAdmin(chatId)) return
        // The chat is looked up again because iAmAdmin returns only a boolean.
        val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId } ?: return
        // A user already in the group causes no write.
        if (otherUid in chat.members) return
        viewModelScope.launch {
            try { mutateChat(chatId, mapOf("members" to chat.members + otherUid)) }
            catch (_: Throwable) { notifyUser("Gagal menambahkan anggota. Periksa koneksi lalu coba lagi.") }
        }
    }

    fun removeGroupMember(chatId: String, otherUid: String) {
        // Members may remove themselves without being admins; removing someone else needs admin
        // rights. The user is also dropped from the admins list, so a removed admin keeps no admin
        // entry.
        if (otherUid != myUid && !iAmAdmin(chatId)) return
        val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId } ?: return
        viewModelScope.launch {
            try {
                mutateChat(
                    chatId, mapOf(
                        "members" to chat.members.filterNot { it == otherUid },
                        "admins" to chat.admins.filterNot { it == otherUid },
                    )
                )
            } catch (_: Throwable) { notifyUser("Gagal mengeluarkan anggota. Periksa koneksi lalu coba lagi.") }
        }
    }

}
