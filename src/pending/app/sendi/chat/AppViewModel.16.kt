package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.LinkedHashMap
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppViewModel : ViewModel() {

    internal var appContext: Context? = null

    /** کش JSON خام هر چت (کلید = id). */
    internal val chatRawCache: MutableMap<String, JSONObject> = LinkedHashMap()

    private fun ensureDmLocal(me: String, otherUid: String, chatId: String) {
        val base = mapOf(
            "type" to "dm",
            "members" to listOf(me, otherUid).sorted(),
            "admins" to emptyList<String>(),
            "name" to "",
            "createdBy" to me
        )
        val raw = jsonOfMap(base).put("id", chatId)
        chatRawCache[chatId] = raw
        // The guard stops a repeat call from adding a second list entry, but the cache entry is
        // still overwritten.
        if (chats.none { it.id == chatId }) {
            chats = chats + ChatItem(
                id = chatId,
                type = "dm",
                members = listOf(me, otherUid).sorted(),
                createdBy = me
            )
        }
        viewModelScope.launch { ensureDmLocalAsync(chatId, raw) }
    }

    // ساختن گروه
    fun createGroup(name: String, memberUids: List<String>, onReady: (String) -> Unit) {
        val me = myUid ?: return
        // distinct keeps the creator first and drops repeats, including the creator if memberUids
        // also lists them.
        val members = (listOf(me) + memberUids).distinct()
        // The id is "grp_" plus the 32 hex digits of a random UUID with its dashes removed.
        val chatId = "grp_" + java.util.UUID.randomUUID().toString().replace("-", "")
        val ts = System.currentTimeMillis()
        val base = mapOf(
            "type" to "group",
            "members" to members,
            "admins" to listOf(me),
            "name" to name.trim().take(60),
            "createdBy" to me,
            "createdAt" to ts,
            "lastAt" to ts,
            "unread" to emptyMap<String, Any?>(),
            "typing" to emptyMap<String, Any?>(),
            "archivedBy" to emptyList<String>(),
            "deliveredAt" to emptyMap<String, Any?>(),
            "readAt" to emptyMap<String, Any?>(),
            "clearedAt" to emptyMap<String, Any?>(),
            "pinnedBy" to emptyList<String>()
        )
        val raw = jsonOfMap(base).put("id", chatId)
        chatRawCache[chatId] = raw
        if (chats.none { it.id == chatId }) {
            chats = chats + ChatItem(
                id = chatId,
                type = "group",
                members = members,
                admins = listOf(me),
                name = name.trim().take(60),
                createdBy = me
            )
        }
        viewModelScope.launch { createGroupAsync(chatId, raw, this@AppViewModel) }
        // onReady fires before createGroupAsync finishes, so the returned id may point to a chat
        // that so far exists only in chatRawCache and chats.
        onReady(chatId)
    }

    private fun parseEnvelope(o: org.json.JSONObject): RestEnvelope? {
        val body = o.optJSONObject("body") ?: return null
        return RestEnvelope(
            id = o.optString("id"),
            chatId = o.optString("chatId").ifBlank { body.optString("chatId") },
            senderId = o.optString("senderId"),
            recipients = parseEnvelopeArr(o, "recipients"),
            body = body,
            createdAt = parseDateValue(o.opt("createdAt")),
            ackedBy = parseEnvelopeArr(o, "ackedBy").toSet()
        )
    }

    private fun parseEnvelopeArr(o: org.json.JSONObject, key: String): List<String> {
        val arr = o.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val v = arr.optString(i)
            // Blank entries are dropped, and a missing key gives an empty list.
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    suspend fun syncInboxNow() {
        val ctx = appContext ?: return
        if (myUid == null) return
        try {
            val envelopes = SendiApi.fetchEnvelopes().mapNotNull { parseEnvelope(it) }
            for (env in envelopes) {
                // A failing envelope is recorded under its chat and skipped, so the rest are still
                // processed.
                try { processEnvelope(env) } catch (t: Throwable) { MessageStore.recordError(ctx, "courier " + env.chatId, t) }
            }
        } catch (t: Throwable) {
            // خطای دریافت نادیده گرفته می‌شود.
        }
        // This still runs when the fetch throws, because that failure is caught above.
        checkExpiredEnvelopes()
    }

    fun syncInbox() { viewModelScope.launch { syncInboxNow() } }

    private fun processEnvelopeSnapshot(chatId: String, docs: List<RestEnvelope>) {
        // With nothing to process, no coroutine is started.
        if (docs.isEmpty()) return
        viewModelScope.launch { processEnvelopeDocs(chatId, docs) }
    }
}
