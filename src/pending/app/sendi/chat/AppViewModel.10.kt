package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {

    companion object {
        private const val POLL_MS = 20_000L
    }

    /** App context used for token storage and identity lookup. */
    var appContext: Context? = null

    /** The E2E public key we published for our own user. */
    @Volatile var myE2ePub: String? = null

    private var pollJob: Job? = null

    var sessionStarted = false

    private var relPartnersFromA: Set<String> = emptySet()
    private var relPartnersFromB: Set<String> = emptySet()

    /** Reloads invites and relationships; failures in either step are ignored. */
    suspend fun refreshInvitesRelsNow() {
        val uid = myUid ?: return
        try {
            val invites = SendiApi.myInvites().map { it.toInvite() }
            incomingInvites = invites
                .filter { it.toUid == uid && it.status == "pending" && it.fromUid.isNotBlank() }
                .sortedBy { it.createdAt }
            outgoingInvites = invites.filter { it.fromUid == uid }
            if (incomingInvites.isNotEmpty()) {
                fetchProfiles(incomingInvites.map { it.fromUid }.toSet())
            }
        } catch (_: Throwable) { }
        try {
            // Deduplicates partners while keeping first-seen order.
            val partners = LinkedHashSet<String>()
            for (rel in SendiApi.myRels()) {
                val a = rel.optString("a")
                val b = rel.optString("b")
                if (uid == a) {
                    if (b.isNotBlank()) partners.add(b)
                    continue
                }
                if (uid == b) {
                    if (a.isNotBlank()) partners.add(a)
                    continue
                }
                // Neither side matched: take the other uid from the "_"-joined pair id.
                val pairId = rel.optString("pairId").ifBlank { rel.optString("id") }
                // Takes the first non-blank piece that is not our uid, so "u1_u2" seen by "u1"
                // yields "u2"; if every piece equals our uid, nothing is added.
                pairId.split("_").firstOrNull { it.isNotBlank() && it != uid }?.let { partners.add(it) }
            }
            relPartnersFromA = partners
            // One myRels call covers both sides of each pair, so the B set is emptied rather than
            // left holding an earlier list.
            relPartnersFromB = emptySet()
            recomputeRelPartners()
        } catch (_: Throwable) { }
    }

    // ── Polling: all "live" data kept fresh ────────────────────────────
    private fun startPollLoop() {
        // Cancel any earlier loop so only one poll loop runs at a time.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (sessionStarted) {
                delay(POLL_MS)
                // The session may have ended during the 20 s wait, so check again before
                // refreshing.
                if (!sessionStarted) break
                refreshDirectoryLight()
            }
        }
    }

    /** Light periodic refresh: profile, chats, invites and relationships, premium state, inbox. */
    fun refreshDirectoryLight() {
        if (!sessionStarted) return
        viewModelScope.launch {
            // Runs in order inside one coroutine, each step starting only after the previous one
            // returns.
            refreshMyProfileNow()
            refreshChatsNow()
            refreshInvitesRelsNow()
            refreshMyPremium()
            syncInboxNow()
        }
    }

    // ── FCM token registration ───────────────
    private fun registerFcmToken() {
        val ctx = appContext ?: return
        // 1) Send the token that MessagingService stored earlier, if any.
        SendiMessagingService.storedToken(ctx)?.let { cached -> viewModelScope.launch { sendFcmToken(cached) } }
        // 2) Ask the SDK for the current token, store it and send it when it arrives.
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val tok = runCatching { task.result }.getOrNull() ?: return@addOnCompleteListener
                runCatching {
                    ctx.getSharedPreferences("sendi_fcm", Context.MODE_PRIVATE)
                        .edit().putString("fcm_token", tok).apply()
                }
                viewModelScope.launch { sendFreshFcmToken(tok) }
            }
        } catch (_: Throwable) { }
    }

    // ── Publish our E2E public key ───────────────────
    /**
     * Loads our E2E public key, remembers it in [myE2ePub], and writes it to our profile card
     * when the card carries a different key.
     */
    private fun ensureE2eIdentity(uid: String) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            // A failed or null key lookup stops here and leaves myE2ePub unchanged.
            val own = runCatching { withContext(Dispatchers.IO) { fetchE2ePub(ctx, uid) } }.getOrNull()
                ?: return@launch
            myE2ePub = own
            // Skip the write when the card still carries the same key.
            val card = runCatching { SendiApi.getUser(uid) }.getOrNull()
            // A failed card fetch gives null and skips the write, as does a card already holding
            // this key.
            if (card != null && card.optString("e2eKey") != own) {
                runCatching { mutateMyCard(mapOf("e2eKey" to own)) }
            }
        }
    }

}
