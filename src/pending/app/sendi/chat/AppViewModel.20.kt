package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import java.util.Date
import org.json.JSONObject

class AppViewModel : ViewModel() {

    companion object

    private var appContext: Context? = null

    private suspend fun handleStatusEnvelope(env: RestEnvelope, body: JSONObject) {
        val ctx = appContext ?: return
        val me = myUid ?: return
        val s = body.toStatusItem()
        val chat = chats.firstOrNull { it.id == env.chatId }
        // Unbearbeitbar oder kaputt → ACK, nie endlos liefern.
        if (s.id.isBlank()) {
            ackEnvelopeRest(env, chat, env.senderId); return
        }
        if (s.retractedAt != null) {
            // Retraction: Status sofort lokal löschen, sofern sie vom Autor kommt.
            val owner = StatusStore.loadAll(ctx)
                .map { st -> st.toStatusItem() }
                .firstOrNull { it.id == s.id }
                ?.uid
            if (s.uid == env.senderId && (owner == null || owner == env.senderId)) {
                purgeLocalStatus(s.id)
            }
            ackEnvelopeRest(env, chat, env.senderId); return
        }
        // Älter als 24 h → nur ACK, nicht speichern.
        val created = s.createdAt ?: env.createdAt
        if (created?.time?.let { System.currentTimeMillis() - it > 24 * 60 * 60 * 1000L } == true) {
            ackEnvelopeRest(env, chat, env.senderId); return
        }
        // Eigene Statuses nicht speichern.
        if (s.uid != me) {
            val audience = s.audience
            if (audience == null || me in audience) {
                StatusStore.upsert(ctx, StoredStatus.from(s, false))
                val fresh = StatusStore.loadAll(ctx)
                setLocalStatusItems(fresh.map { st -> st.toStatusItem() })
                publishStatuses()
                // Avatar/Name früh cachen.
                fetchProfiles(setOf(s.uid))
            }
        }
        ackEnvelopeRest(env, chat, env.senderId)
    }

    private suspend fun handleStatusViewEnvelope(env: RestEnvelope) {
        val ctx = appContext ?: return
        val me = myUid ?: return
        val chat = chats.firstOrNull { it.id == env.chatId }
        val author = env.body.optString("authorUid")
        if (author != me) { ackEnvelopeRest(env, chat, env.senderId); return } // gehört nicht mir
        val statusId = env.body.optString("statusId")
        val viewerUid = env.body.optString("viewerUid")
        val at = env.body.optLong("at", System.currentTimeMillis())
        if (statusId.isNotBlank() && viewerUid.isNotBlank()) {
            StatusStore.setViewers(ctx, statusId, mapOf(viewerUid to at))
            val current = myStatusViews[statusId] ?: emptyMap()
            setMyStatusViews(myStatusViews + (statusId to (current + (viewerUid to Date(at)))))
            fetchProfiles(setOf(viewerUid))
        }
        ackEnvelopeRest(env, chat, env.senderId)
    }

}
