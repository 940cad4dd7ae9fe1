package app.sendi.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * AppViewModel — single source of truth for the app's state and operations.
 */
class AppViewModel : ViewModel() {
    private val e2eKeyCache = mutableMapOf<String, String>()
    // Negative-result cache: a failed fetch (peer card missing/offline) is not
    // retried on every send for a while; the time of the miss is kept instead.
    private val e2eKeyMissAt = mutableMapOf<String, Long>()
    private suspend fun peerE2eKey(targetUid: String, fresh: Boolean = false): String? {
        if (!fresh) {
            e2eKeyCache[targetUid]?.let { return it }
            profiles[targetUid]?.e2eKey?.takeIf { it.isNotBlank() }?.let { k ->
                e2eKeyCache[targetUid] = k
                return k
            }
            val missAt = e2eKeyMissAt[targetUid] ?: 0L
            if (missAt > 0L && System.currentTimeMillis() - missAt < 5 * 60_000L) return null
        }
        val card = runCatching { SendiApi.getUser(targetUid) }
            .getOrNull() ?: return e2eKeyCache[targetUid]
        applyProfile(card.toUserProfile(targetUid))
        val k = card.optString("e2eKey").takeIf { it.isNotBlank() }
        if (k != null) { e2eKeyCache[targetUid] = k; e2eKeyMissAt.remove(targetUid) }
        else e2eKeyMissAt[targetUid] = System.currentTimeMillis()
        return k
    }
    suspend fun sendSealedOrPlain(chatId: String, recipients: List<String>, body: JSONObject, ttlSeconds: Int? = null): Boolean {
        val me = myUid ?: return false
        val priv = appContext?.let { ctx -> kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { loadMyPrivateKey(ctx, me) } }
        val plainRecips = mutableListOf<String>()
        val keyed = mutableListOf<Pair<String, String>>()
        for (p in recipients) {
            val k = if (priv != null) peerE2eKey(p) else null
            if (k != null) keyed.add(p to k) else plainRecips.add(p)
        }
        var ok = true
        if (plainRecips.isNotEmpty()) {
            ok = runCatching { SendiApi.sendEnvelope(chatId, plainRecips, body, ttlSeconds) }.isSuccess
        }
        for ((p, k) in keyed) {
            val wire = E2e.sealWireBody(body, priv!!, k, me)
            val sent = runCatching { SendiApi.sendEnvelope(chatId, listOf(p), wire ?: body, ttlSeconds) }.isSuccess
            ok = ok && sent
        }
        return ok
    }

    // ─── Session start ───
    var sessionStarted: Boolean = false
        private set

    var appContext: android.content.Context? = null

    private var profileStoreSeed: Map<String, UserProfile> = emptyMap()

    /**
     * Boot the session for the signed-in user. Idempotent — later calls
     * return early.
     */
    private fun startSession(seedProfile: UserProfile? = null) {
        val uid = myUid ?: return
        if (sessionStarted) return
        sessionStarted = true
        // Merge the locally cached profiles under the in-memory ones.
        if (profileStoreSeed.isNotEmpty()) {
            profiles = profileStoreSeed + profiles
            if (myProfile == null) myProfile = profileStoreSeed[uid]
        }
        if (seedProfile != null) {
            myProfile = seedProfile
            profiles = profiles + (uid to seedProfile)
            persistProfile(seedProfile)
        }
        loadStoredSessionScalars(uid)
        ensureMessageStore()
        // Client-side E2E: make sure this device has its key pair.
        ensureE2eIdentity(uid)
        refreshDirectoryLight()
        startPollLoop()
        registerFcmToken()
        listingsLoaded = true
        fetchVerified(setOf(uid))
        fetchOfficial(setOf(uid))
        refreshMyPremium()
        startPresenceHeartbeat()
        // Drop my own expired status frames.
        cleanupMyExpiredStatuses()
        ensureVersionGateChecked()
        ensureTextsLoaded()
        ensureWordsConfigLoaded()
        ensurePaymentConfigLoaded()

        // Recover any chat sends stranded by a process death — a 5 s
        // safety-net after session start.
        viewModelScope.launch {
            kotlinx.coroutines.delay(5000)
            maybeRecoverStrandedSends()
        }

        loadLocalStatuses(uid)
        appContext?.let { ctx ->
            viewModelScope.launch {
                startSessionTaskOne(ctx)
            }
            viewModelScope.launch {
                startSessionTaskTwo(ctx)
            }
        }
        maybeCheckRestoreOffer()
    }

}
