package app.sendi.chat

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class AppViewModel : ViewModel() {
    private val e2eKeyMissAt = java.util.Collections.synchronizedMap(HashMap<String, Long>())

    /** Cached E2E public keys by uid. */
    private val e2eKeyCache = java.util.Collections.synchronizedMap(HashMap<String, String>())

    internal var appContext: Context? = null

    @Volatile internal var sessionUid: String? = null
    @Volatile internal var sessionEmail: String? = null
    /** Raw card of the signed-in user, as last loaded. */
    @Volatile internal var myCardRaw: JSONObject? = null
    /** Own E2E public key. */
    @Volatile internal var myE2ePub: String? = null
    /** Raw JSON per chat, cleared on sign-out. */
    internal val chatRawCache = mutableMapOf<String, JSONObject>()
    internal var sessionStarted = false

    /** Loads the locally stored profiles; awaited before routing after sign-in. */
    private var profileStoreLoadJob: Job? = null
    /** Locally stored profiles by uid, used when the server card can't be loaded. */
    private var profileStoreSeed: Map<String, UserProfile> = emptyMap()

    /** Downloads the Google profile photo and normalizes it; null if it could not be fetched. */
    private suspend fun fetchGooglePhotoB64(photoUrl: String): String? {
        // Runs on IO; any failure to read or encode the URL yields null.
        val rawB64 = withContext(Dispatchers.IO) {
            try {
                Base64.encodeToString(URL(photoUrl).readBytes(), Base64.NO_WRAP)
            } catch (_: Throwable) { null }
        } ?: return null
        return normalizeProfilePhotoB64(rawB64)
    }

    private fun persistenceOwnerPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("sync_state", Context.MODE_PRIVATE)

    /** Records which uid owns the local data; never asks the caller to stop. */
    private fun healPersistenceIfOwnerChanged(uid: String): Boolean {
        val ctx = appContext ?: return false
        try {
            val prefs = persistenceOwnerPrefs(ctx)
            // Writes only when the owner differs; apply() saves asynchronously.
            if (prefs.getString("persistence_owner_uid", null) != uid) {
                prefs.edit().putString("persistence_owner_uid", uid).apply()
            }
        } catch (_: Throwable) {}
        return false
    }

    internal suspend fun routeAfterSignIn() {
        val uid = myUid ?: run { phase = AuthPhase.SIGNED_OUT; return }
        // healPersistenceIfOwnerChanged always returns false, so routing always continues past
        // this check.
        if (healPersistenceIfOwnerChanged(uid)) return
        // Wait for the local profile store so its seed can serve as a fallback.
        try { profileStoreLoadJob?.join() } catch (_: Throwable) {}
        val store = profileStoreSeed[uid]
        // A failure or a load longer than 10 s gives null, which falls back to the stored profile.
        val card = try { withTimeoutOrNull(10000) { loadCard(uid) } } catch (_: Throwable) { null }
        if (card != null) {
            myCardRaw = card
            val fromServer = card.toUserProfile(uid)
            // A loaded card decides alone: if it has no pin or username, onboarding follows even
            // when a stored profile has one.
            if (fromServer.hasIdentity()) { startSession(fromServer); phase = AuthPhase.READY }
            else phase = AuthPhase.ONBOARDING
            return
        }
        // Card unavailable → the locally stored profile.
        if (store != null && store.hasIdentity()) { startSession(store); phase = AuthPhase.READY; return }
        // No usable profile → onboarding.
        phase = AuthPhase.ONBOARDING
    }

    private fun UserProfile.hasIdentity(): Boolean = pin.isNotBlank() || username.isNotBlank()

    /** Returns to the ready state if a session is running, otherwise routes as after sign-in. */
    fun onUnlocked() {
        // With a running session and a profile, the card is not reloaded; only the phase changes.
        if (sessionStarted && myProfile != null) phase = AuthPhase.READY
        else viewModelScope.launch { routeAfterSignIn() }
    }

    /** Locks the app when it is ready; data stays in memory. */
    fun lock() { if (phase == AuthPhase.READY) phase = AuthPhase.LOCKED }

    /** Ends the session, signs out of Google, clears every local store and cache, and routes
     * to the signed-out state. */
    fun signOut(context: Context) {
        // The application context keeps the launched coroutine from holding the passed context.
        val appContext = context.applicationContext
        viewModelScope.launch {
            // Presence is cleared first, while the session and stored credentials still exist.
            setPresence(false)
            stopSession()
            SendiApi.clearSession(appContext)
            sessionUid = null
            sessionEmail = null
            myCardRaw = null
            chatRawCache.clear()
            try {
                // A failed Google sign-out is ignored so the local stores below are still cleared.
                googleSignInClient(appContext).signOut()
            } catch (_: Throwable) {}
            pendingGoogleName = ""
            pendingGooglePhotoB64 = null
            ImageCache.clearAll(appContext)
            ProfileStore.clearAll(appContext)
            MessageStore.clearAll(appContext)
            CourierState.clearAll(appContext)
            StatusStore.clearAll(appContext)
            E2e.clearAll(appContext)
            myE2ePub = null
            e2eKeyCache.clear()
            e2eKeyMissAt.clear()
            try {
                // With the owner removed, the next sign-in records its uid again.
                persistenceOwnerPrefs(appContext).edit().remove("persistence_owner_uid").apply()
            } catch (_: Throwable) {}
            myProfile = null
            chats = emptyList()
            profiles = emptyMap()
            authError = null
            resetNav()
            // The phase changes last, after every store and cache is cleared.
            phase = AuthPhase.SIGNED_OUT
        }
    }

    /** Records a sync wedge episode while a session runs and no repair is in progress. */
    private fun noteSyncWedgeEpisode() {
        val ctx = appContext ?: return
        // Skipped without a running session or while a repair is in progress.
        if (!sessionStarted || syncRepairBusy) return
        viewModelScope.launch {
            val (latched, errored) = recordSyncWedgeEpisode(ctx, this@AppViewModel)
            // Repair runs only once the episode record latches, and is automatic when it errored.
            if (latched) repairSync(automatic = errored)
        }
    }

    /** Forgets the recorded sync wedge episodes. */
    private fun clearSyncWedgeEpisodes() {
        val ctx = appContext ?: return
        viewModelScope.launch { clearSyncWedgeEpisodeRecords(ctx) }
    }

    /** Clears the sync repair error. */
    fun dismissSyncRepairError() { syncRepairError = null }
}
