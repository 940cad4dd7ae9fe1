package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel : ViewModel() {

    // Konteks Application, dipakai untuk menjadwalkan pekerjaan kirim/hapus pesan di background.
    internal var appContext: Context? = null

    private var lastStatusPostAt: Long = 0L
    private val lastTypingWrite = mutableMapOf<String, Long>()
    /** Pesan gambar yang sudah dihapus untuk semua orang. */
    private val evictedDeletedMsgIds = mutableSetOf<String>()
    private var lastStatusPostKey: String? = null
    internal val viewedStatusAt = mutableMapOf<String, Long>()

    // ─────────────── Pesan teks ───────────────

    /** Field untuk pesan balasan; kosong kalau tidak ada id pesan yang dibalas. */
    internal fun replyExtra(replyToId: String?, replyToSenderId: String?, replyToThumbB64: String?): Map<String, Any?> {
        // A blank id means this is not a reply, so the sender and thumbnail are dropped too. A
        // present id is stored even when replyToSenderId is null.
        if (replyToId.isNullOrBlank()) return emptyMap()
        val extra = HashMap<String, Any?>()
        extra["replyToId"] = replyToId
        extra["replyToSenderId"] = replyToSenderId
        if (!replyToThumbB64.isNullOrBlank()) extra["replyToThumbB64"] = replyToThumbB64
        return extra
    }

    /** Field conditional untuk dibawa pesan yang membalas; kosong kalau bukan balasan. */
    private fun replyExtra(replyTo: MessageItem?): Map<String, Any?> = when {
        replyTo == null -> emptyMap()
        else -> replyExtra(replyTo.id, replyTo.senderId, replyTo.thumbB64)
    }

    fun sendText(chatId: String, rawText: String, replyTo: MessageItem? = null) {
        // Trimmed first, then capped at 4000 chars. Text that is blank after trimming sends
        // nothing. Image captions may be empty.
        val text = rawText.trim().take(4000)
        if (text.isEmpty()) return
        val myUid = myUid ?: return
        val msgId = java.util.UUID.randomUUID().toString()
        val ctx = appContext
        // The worker is started before writeMessage and shares the same msgId, so onTextSendResult
        // can match the result to this entry. Without appContext the message is still written, but
        // no worker runs.
        ctx?.let { c -> viewModelScope.launch { SendMessageWorker.sendText(c, chatId, msgId, myUid, text, replyTo) } }
        writeMessage(
            chatId = chatId, type = "text", text = text, imgB64 = null, extra = replyExtra(replyTo),
            msgId = msgId, onWriteResult = { ok -> ctx?.let { c -> viewModelScope.launch { SendMessageWorker.onTextSendResult(c, chatId, msgId, ok) } } },
        )
    }

    // ─────────────── Pesan gambar ───────────────

    fun sendImage(chatId: String, imgB64: String, thumbB64: String?, caption: String, replyTo: MessageItem? = null) {
        val text = caption.trim().take(1000)
        val myUid = myUid ?: return
        val msgId = java.util.UUID.randomUUID().toString()
        val ctx = appContext
        ctx?.let { c ->
            viewModelScope.launch { SendMessageWorker.sendImage(c, chatId, msgId, myUid, text, imgB64, thumbB64, replyTo) }
        }
        writeMessage(
            chatId = chatId, type = "image", text = text, imgB64 = imgB64, thumbB64 = thumbB64, extra = replyExtra(replyTo),
            msgId = msgId, onWriteResult = { ok -> ctx?.let { c -> viewModelScope.launch { SendMessageWorker.onImageSendResult(c, chatId, msgId, ok) } } },
        )
    }

    /**
     * Cari chat di daftar chat (atau room chat). Kalau chat belum dikenal, chat di-resolve
     * dulu secara async sebelum pesan di-commit.
     * `msgId`: id pesan; kalau null di-generate saat commit.
     * `onWriteResult`: callback sukses/gagal pengiriman.
     */
    internal fun writeMessage(
        chatId: String, type: String, text: String,
        imgB64: String?, thumbB64: String? = null,
        extra: Map<String, Any?> = emptyMap(),
        msgId: String? = null,
        onWriteResult: ((Boolean) -> Unit)? = null,
        silent: Boolean = false,
    ) {
        val known = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId }
        // If loadChat returns null the message is dropped and onWriteResult is never called, so
        // callers waiting on that result get nothing.
        if (known == null) {
            viewModelScope.launch {
                val chat = loadChat(chatId) ?: return@launch
                commitMessage(chat, type, text, imgB64, thumbB64, extra, msgId, onWriteResult, silent)
            }
            return
        }
        commitMessage(known, type, text, imgB64, thumbB64, extra, msgId, onWriteResult, silent)
    }

    /** Susun body pesan lalu kirim ke semua anggota chat selain diri sendiri. Pesan kedaluwarsa 30 hari. */
    internal fun commitMessage(
        chat: ChatItem, type: String, text: String,
        imgB64: String?, thumbB64: String? = null,
        extra: Map<String, Any?> = emptyMap(),
        msgId: String? = null,
        onWriteResult: ((Boolean) -> Unit)? = null,
        silent: Boolean = false,
    ) {
        val uid = myUid ?: return
        val chatId = chat.id
        val id = msgId ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val body = JSONObject()
            .put("id", id)
            .put("senderId", uid)
            .put("type", type)
            .put("text", text)
            .put("createdAt", now)
            .put("deletedForAll", false)
            .put("expireAt", now + 30L * 24 * 3600 * 1000)
            .put("ackedBy", JSONArray())
        if (imgB64 != null) body.put("imgB64", imgB64)
        if (thumbB64 != null) body.put("thumbB64", thumbB64)
        for ((key, value) in extra) {
            body.put(key, jsonValue(value))
        }
        // Recipients exclude us. A chat with only ourselves still launches a send to an empty
        // list.
        val recipients = chat.members.filter { it != uid }
        viewModelScope.launch {
            // Any Throwable becomes false, so onWriteResult gets exactly one call per launched
            // send, success or failure.
            val ok = try {
                SendiApi.sendEnvelope(chatId, recipients, body)
                true
            } catch (t: Throwable) {
                false
            }
            onWriteResult?.invoke(ok)
        }
        // This runs as soon as the send is launched, not after it finishes, so the chat's typing
        // timestamp is dropped even if the send later fails.
        lastTypingWrite.remove(chatId)
    }

    // ─────────────── Hapus pesan ───────────────

    /** True kalau pesan ini masih di bawah batas hapus-untuk-semua-orang (1 jam sejak kirim). */
    fun canDeleteForAll(message: MessageItem): Boolean {
        val createdAt = message.createdAt?.time ?: return false
        // The check is inclusive: a message exactly 3_600_000 ms (1 hour) old can still be
        // deleted. A message without createdAt never can.
        return System.currentTimeMillis() - createdAt <= 3_600_000L
    }

    fun deleteForAll(chatId: String, message: MessageItem) {
        if (!canDeleteForAll(message)) {
            notifyUser("Pesan ini sudah lebih dari 1 jam — tidak bisa lagi dihapus untuk semua orang.")
            return
        }
        val uid = myUid ?: return
        appContext?.let { ctx -> viewModelScope.launch { SendMessageWorker.deleteForAll(ctx, chatId, message) } }
        if (message.type == "image") {
            // The id is marked and the local files are removed right away, without waiting for the
            // tombstone send to succeed.
            evictedDeletedMsgIds.add(message.id)
            appContext?.let { ctx -> viewModelScope.launch { ImageStorageRepository.deleteImageFiles(ctx, message) } }
        }
        viewModelScope.launch {
            val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId }
            val peerUids = chat?.members?.filter { it != uid } ?: emptyList()
            // With no other members nothing is sent and the user is not told.
            if (peerUids.isEmpty()) return@launch
            val now = System.currentTimeMillis()
            val createdAt = message.createdAt?.time
            // Pesan kontrol (tombstone) yang dikirim ke anggota lain chat.
            val control = JSONObject()
                .put("senderId", uid)
                .put("type", "control")
                .put("action", "deleteForAll")
                .put("targetId", message.id)
                .put("createdAt", now)
                .put("targetCreatedAt", createdAt ?: now)
                .put("expireAt", now + 30L * 24 * 3600 * 1000)
                .put("ackedBy", JSONArray())
            try {
                SendiApi.sendEnvelope(chatId, peerUids, control)
            } catch (t: Throwable) {
                // Tanpa tombstone, peer masih menyimpan pesan aslinya; beri tahu pengirim.
                notifyUser("Pesan gagal dihapus untuk semua orang. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    // ─────────────── Status viewed-by ───────────────

    private fun syncMyStatusViewListeners(uid: String) {
        // No-op.
    }

    /** Catat ulang status milik orang lain yang sudah ada di cache viewedStatusAt. */
    private fun refreshMyViewedIds(myStatuses: List<StatusItem>, uid: String) {
        // Only statuses from others that already have a viewed time are noted again, which resets
        // their time to now.
        myStatuses.filter { it.uid != uid }
            .filter { viewedStatusAt.containsKey(it.id) }
            .forEach { noteStatusViewed(it.id) }
    }

    /** Catat bahwa kita sudah melihat status ini, beserta waktunya, lalu simpan. */
    private fun noteStatusViewed(statusId: String) {
        // This guard keeps the id list free of duplicates. The timestamp below is still refreshed
        // on every call.
        if (!myViewedStatusIds.contains(statusId)) {
            myViewedStatusIds = myViewedStatusIds + statusId
        }
        viewedStatusAt[statusId] = System.currentTimeMillis()
        persistSessionScalars()
    }

    // ─────────────── Status ───────────────

    fun createStatus(
        type: String,
        imgB64: String?,
        thumbB64: String?,
        text: String,
        bgColor: Long?,
        caption: String,
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val myUid = myUid ?: return
        // Cegah double-create: kalau payload identik datang lagi dalam 3 detik terakhir,
        // cukup panggil onDone() tanpa membuat status duplikat.
        val contentKey = "$type|${text.trim()}|${imgB64?.length ?: 0}|${caption.trim()}"
        val now = System.currentTimeMillis()
        // The window is strict, so a repeat at exactly 3000 ms is posted again.
        if (contentKey == lastStatusPostKey && now - lastStatusPostAt < 3000) {
            onDone()
            return
        }
        lastStatusPostKey = contentKey
        lastStatusPostAt = now
        // With no profile, audience is null and statusPostData writes no "audience" field. Every
        // privacy mode drops our own uid and removes duplicates.
        val audience = myProfile?.let { p ->
            when (p.statusPrivacy) {
                "only" -> p.statusOnly
                // 'except' → kontak saya yang TIDAK dikecualikan
                "except" -> p.contacts - p.statusExcept.toSet()
                else -> p.contacts // 'contacts' (default) → semua kontak saya
            }.filter { it != myUid }.distinct()
        }
        val id = java.util.UUID.randomUUID().toString()
        val entry = PendingStatusPost(
            id = id,
            type = type,
            imgB64 = imgB64,
            thumbB64 = thumbB64,
            text = if (type == "text") text.trim().take(700) else "",
            bgColor = bgColor,
            caption = if (type == "image") caption.trim().take(1000) else "",
            deliveryState = "sending",
            createdAtMillis = now,
            audience = audience,
        )
        // The pending entry is stored before publishing starts, and onDone runs without waiting
        // for the publish result.
        upsertPendingStatusPost(entry)
        writeStatusPost(entry)
        onDone()
    }

    /** Bentuk entry menjadi payload status. Status kedaluwarsa 24 jam. */
    internal fun statusPostData(entry: PendingStatusPost, uid: String): JSONObject {
        val data = JSONObject()
            .put("kind", "status")
            .put("id", entry.id)
            .put("uid", uid)
            .put("type", entry.type)
            .put("createdAt", entry.createdAtMillis)
            .put("expireAt", entry.createdAtMillis + 24L * 3600 * 1000)
            .put("ackedBy", JSONArray())
        // Image statuses carry no text or bgColor. Any other type always writes "text", even when
        // it is empty.
        if (entry.type == "image") {
            entry.imgB64?.let { data.put("imgB64", it) }
            entry.thumbB64?.let { data.put("thumbB64", it) }
            if (entry.caption.isNotBlank()) data.put("caption", entry.caption)
        } else {
            data.put("text", entry.text)
            entry.bgColor?.let { data.put("bgColor", it) }
        }
        entry.audience?.let { audience ->
            val arr = JSONArray()
            audience.forEach { arr.put(it) }
            data.put("audience", arr)
        }
        return data
    }

    private fun writeStatusPost(entry: PendingStatusPost) {
        val myUid = myUid ?: return
        viewModelScope.launch { publishStatusPost(entry, myUid) }
    }
}
