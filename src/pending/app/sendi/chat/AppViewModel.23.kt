package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AppViewModel : ViewModel() {

    internal var appContext: Context? = null
    internal var openRoomId: String? = null
    private var roomCollectJob: Job? = null

    // Envelope yang dikembalikan server: cocokkan `body.id` ke baris lokal yang masih
    // berstatus normal, lalu tandai gagal ("Tidak terkirim", sendState 3).
    private suspend fun checkExpiredEnvelopes() {
        val ctx = appContext ?: return
        myUid ?: return
        // Any network or store error ends the scan silently, and rows already marked stay marked.
        try {
            val returned = SendiApi.fetchReturned()
            for (item in returned) {
                val body = item.optJSONObject("body") ?: continue
                val bodyId = body.optString("id")
                // optString returns an empty string when "id" is missing, so such envelopes are
                // skipped.
                if (bodyId.isBlank()) continue
                val row = MessageStore.rowById(ctx, bodyId) ?: continue
                // Only rows still in state 0 are marked failed, so the same returned envelope seen
                // again changes nothing.
                if (row.sendState != 0) continue
                MessageStore.setSendState(ctx, row.chatId, bodyId, 3)
            }
        } catch (_: Throwable) { }
    }

    // Kirim ulang satu pesan yang gagal terkirim.
    fun resendExpired(id: String) {
        val ctx = appContext ?: return
        viewModelScope.launch { resendExpiredWork(ctx, id, this@AppViewModel) }
    }

    fun chatListPreview(chat: ChatItem, row: MessageStore.Row? = chatPreviews[chat.id]): String? {
        if (row == null) return chat.lastMessage
        val m = row.item
        if (m.deletedForAll) return "Pesan ini dihapus"
        if (m.type == "sealedLost") return "Pesan ini tidak dapat dibuka."
        // Pesan kita sendiri yang gagal terkirim (sendState == 3) menggantikan preview teksnya.
        if (row.sendState == 3 && m.senderId == myUid) return "Tidak terkirim"
        return when (m.type) {
            "image" -> m.text.ifBlank { "📷 Foto" }
            "listing" -> {
                // directListing is used only when its id matches, and a missing title shows
                // "Produk".
                val l = listings.firstOrNull { it.id == m.listingId }
                    ?: directListing?.takeIf { it.id == m.listingId }
                "🛍️ " + (l?.title ?: "Produk")
            }
            else -> m.text
        }
    }

    fun chatListTime(chat: ChatItem, row: MessageStore.Row? = chatPreviews[chat.id]): Date? {
        return row?.item?.createdAt ?: chat.lastAt
    }

    // Receipt untuk pesan *milik kita sendiri* di entri daftar obrolan:
    // 0 = bukan pesan kita (tanpa ikon), -1 = masih dikirim, 1/2/3 = terkirim/diterima/dibaca.
    // Memakai status baris lokal bila ada, kalau tidak fallback ke id pesan terakhir di chat.
    fun chatListReceipt(chat: ChatItem, row: MessageStore.Row? = chatPreviews[chat.id]): Int {
        val myId = myUid ?: return 0
        if (row == null) {
            // Pakai setelan readReceipts profil sendiri.
            val off = myProfile?.let { !it.readReceipts } ?: false
            // Pesan terakhir masih dalam proses kirim: tampilkan status pending.
            if (chat.lastMessageId != null && storeSendingIds.contains(chat.lastMessageId)) return -1
            return receiptState(chat, myId, off)
        }
        val item = row.item
        if (item.senderId != myId) return 0
        // State 1 shows as pending, and every other nonzero state, such as 3, shows no icon.
        if (row.sendState == 1) return -1
        if (row.sendState != 0) return 0
        val sent = item.createdAt ?: return 1
        val targets = chat.members.filter { it != myId }
        // A chat with no other members counts as sent only.
        if (targets.isEmpty()) return 1
        val off = myProfile?.let { !it.readReceipts } ?: false
        // A read time equal to the send time counts as read, and a member absent from readAt
        // counts as unread.
        val read = targets.all { m -> chat.readAt[m]?.let{ !it.before(sent) } == true }
        // Ganda biru cuma kalau SEMUA target sudah baca DAN read receipts saya tidak dimatikan
        if (read && !off) return 3
        val delivered = targets.all { m -> chat.deliveredAt[m]?.let{ !it.before(sent) } == true }
        return if (delivered) 2 else 1
    }

    fun openRoom(chatId: String) {
        closeRoom()
        openRoomId = chatId
        // Batas jendela pesan di-reset tiap kali obrolan dibuka.
        roomMessageLimit = 150
        roomHasMore = false
        roomClosedNotice = null
        roomSyncError = null
        // Without a signed-in uid the room state is still reset, but nothing is loaded and no
        // listeners are registered.
        val uid = myUid ?: return
        val ctx = appContext

        if (ctx != null) {
            // Baris lokal dimuat langsung (sinkron) sebelum pengumpulan dimulai.
            val rows = try { runBlocking { loadRoomRows(ctx, chatId) } } catch (_: Throwable) { null }
            if (rows != null) applyRoomRows(rows)
            roomCollectJob = viewModelScope.launch { collectRoom(ctx, chatId) }
            // Ruang lokal masih kosong: ambil jendela pesan dari server.
            if (rows.isNullOrEmpty()) viewModelScope.launch { fetchRoomWindow(chatId) }
        }

        registerRoomListeners(chatId)

        // Cek envelope yang dikembalikan saat room dibuka.
        viewModelScope.launch { checkExpiredEnvelopes() }
        // Daftarkan profil peer untuk obrolan DM.
        val chatNow = chats.firstOrNull { it.id == chatId }
        val peer = chatNow?.otherUid(uid)
        // Comparing with false also skips registration when the chat is not found.
        if (peer != null && chatNow?.isGroup == false) {
            registerRoomProfile(peer)
        }
    }

}
