package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray

class AppViewModel : ViewModel() {

    var appContext: Context? = null

    fun toggleFavorite(listingId: String) {
        getMyUid() ?: return
        val current = getMyProfile()?.favorites ?: emptyList()
        // Whether to add or remove is decided here from the profile at tap time. The coroutine
        // applies that decision even if favorites change in the meantime.
        val isFav = current.contains(listingId)
        viewModelScope.launch {
            runCatching {
                mutateMyCard { store ->
                    val favs = getMyProfile()?.favorites?.toMutableList() ?: mutableListOf()
                    if (isFav) favs.removeAll { it == listingId } else favs.add(listingId)
                    val arr = JSONArray()
                    favs.forEach { arr.put(it) }
                    store.put("favorites", arr)
                }
            }
        }
    }

    fun reportListing(listingId: String, reason: String, onDone: () -> Unit, onError: () -> Unit = {}) {
        notifyUser("Fitur jual beli sedang disiapkan."); onError()
    }

    fun chatSeller(listing: ListingItem, onReady: (String) -> Unit) {
        notifyUser("Fitur jual beli sedang disiapkan.")
    }

    // ========== PIN / ARSIP / BERSIH OBROLAN (per-user) ==========

    private fun applyMembershipToggle(chatId: String, pinned: Boolean?, archived: Boolean?) {
        val me = getMyUid() ?: return
        // A null flag leaves that membership list untouched. True adds the caller's uid and false
        // removes it.
        fun ChatItem.toggled(): ChatItem {
            var out = this
            if (pinned != null) out = out.copy(pinnedBy = if (pinned) out.pinnedBy + me else out.pinnedBy - me)
            if (archived != null) out = out.copy(archivedBy = if (archived) out.archivedBy + me else out.archivedBy - me)
            return out
        }
        setChats(getChats().map { if (it.id == chatId) it.toggled() else it })
        // The open room copy is updated too, so both views agree.
        getRoomChat()?.let { if (it.id == chatId) setRoomChat(it.toggled()) }
    }

    fun setArchived(chatId: String, archived: Boolean) {
        val me = getMyUid() ?: return
        applyMembershipToggle(chatId, pinned = null, archived = archived)
        viewModelScope.launch {
            val ok = runCatching {
                mutateChat(chatId) { doc ->
                    val cur = doc.optJSONArray("archivedBy")
                    // A missing array reads as empty, so the first archive creates it.
                    val list = (0 until (cur?.length() ?: 0)).mapNotNull { cur?.optString(it) }.toMutableList()
                    if (archived) { if (!list.contains(me)) list.add(me) } else list.removeAll { it == me }
                    val out = JSONArray(); list.forEach { out.put(it) }
                    doc.put("archivedBy", out)
                }
            }.getOrElse { false }
            // Any exception or a false result counts as failure. The optimistic local change is
            // then undone by applying the opposite state, and the user is told.
            if (!ok) {
                applyMembershipToggle(chatId, pinned = null, archived = !archived)
                notifyUser(if (archived) "Gagal mengarsipkan obrolan. Periksa koneksi lalu coba lagi."
                           else "Gagal mengeluarkan obrolan dari arsip. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    fun clearChat(chatId: String) {
        val me = getMyUid() ?: return
        val now = System.currentTimeMillis()
        viewModelScope.launch {
            runCatching {
                // Dotted keys address only the caller's own entries, so clearing affects just this
                // user and resets their unread count to zero.
                mutateChat(chatId, mapOf("clearedAt.$me" to now, "unread.$me" to 0L))
            }
        }
        // Bersihkan juga data obrolan lokal.
        val ctx = appContext
        // Local data is cleared only when a context was set. The remote update runs either way.
        if (ctx != null) {
            viewModelScope.launch { clearChatLocal(ctx, chatId) }
        }
    }

    fun togglePin(chatId: String, onLimitReached: () -> Unit) {
        val me = getMyUid() ?: return
        // This falls back to the open room when the chat is not in the loaded list.
        val chat = getChats().firstOrNull { it.id == chatId }
            ?: getRoomChat()?.takeIf { it.id == chatId } ?: return
        val currentlyPinned = chat.pinnedBy.contains(me)
        if (!currentlyPinned) {
            val pinnedCount = getChats().count { it.pinnedBy.contains(me) }
            // Pinning is capped at three chats per user, counted over the loaded chat list.
            // Unpinning is never blocked.
            if (pinnedCount >= 3) { onLimitReached(); return }
        }
        applyMembershipToggle(chatId, pinned = !currentlyPinned, archived = null)
        viewModelScope.launch {
            val ok = runCatching {
                mutateChat(chatId) { doc ->
                    val cur = doc.optJSONArray("pinnedBy")
                    val list = (0 until (cur?.length() ?: 0)).mapNotNull { cur?.optString(it) }.toMutableList()
                    // Adding only when absent keeps each uid in the list at most once.
                    if (currentlyPinned) list.removeAll { it == me } else if (!list.contains(me)) list.add(me)
                    val out = JSONArray(); list.forEach { out.put(it) }
                    doc.put("pinnedBy", out)
                }
            }.getOrElse { false }
            if (!ok) {
                // This restores the pin state read before the toggle.
                applyMembershipToggle(chatId, pinned = currentlyPinned, archived = null)
                notifyUser(if (currentlyPinned) "Gagal melepas sematan. Periksa koneksi lalu coba lagi."
                           else "Gagal menyematkan obrolan. Periksa koneksi lalu coba lagi.")
            }
        }
    }

}
