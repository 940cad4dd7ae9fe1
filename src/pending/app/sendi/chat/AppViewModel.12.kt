package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppViewModel : ViewModel() {

    internal var appContext: Context? = null

    // --- background loops ----------------------------------------------------
    private var pollJob: Job? = null
    private var chatsRegRetryJob: Job? = null
    private var myProfileRegRetryJob: Job? = null
    private var myStatusesRegRetryJob: Job? = null
    private var listingsRegRetryJob: Job? = null
    private var pinMigrationStarted = false
    internal var contactsTrimStarted = false
    internal var sessionStarted = false
    private var statusViewsRetryJob: Job? = null
    private var heartbeatJob: Job? = null
    private var searchJob: Job? = null
    private var myProfileReg: Job? = null
    private var chatsReg: Job? = null
    private var invitesInReg: Job? = null
    private var invitesOutReg: Job? = null
    private var relsAReg: Job? = null
    private var relsBReg: Job? = null
    private var invitesInRetryJob: Job? = null
    private var invitesOutRetryJob: Job? = null
    private var relsARetryJob: Job? = null
    private var relsBRetryJob: Job? = null
    private var statusFeedContactKey: String? = null
    private var myStatusesReg: Job? = null
    private var listingsReg: Job? = null
    private var courierSweepDone = false

    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    internal val chatRawCache: MutableMap<String, JSONObject> = LinkedHashMap()
    private val mailboxRegs: MutableMap<String, Job> = mutableMapOf()
    private val mailboxRetryJobs: MutableMap<String, Job> = mutableMapOf()
    private var relPartnersFromA: Set<String> = emptySet()
    private var relPartnersFromB: Set<String> = emptySet()
    private val relContactsSynced: MutableSet<String> = mutableSetOf()
    private val statusViewRegs: MutableMap<String, Job> = mutableMapOf()
    private val viewCheckedIds: MutableSet<String> = mutableSetOf()
    private var serverMyStatuses: List<StatusItem> = emptyList()
    private var statusFeedChunks: Map<Int, List<StatusItem>> = emptyMap()
    private var statusFeedChunkLists: List<List<String>> = emptyList()
    private val evictedDeletedMsgIds: MutableSet<String> = mutableSetOf()
    internal val profileFetchAt: MutableMap<String, Long> = mutableMapOf()
    internal val verifiedFetchAt: MutableMap<String, Long> = mutableMapOf()
    internal val officialFetchAt: MutableMap<String, Long> = mutableMapOf()
    internal val viewedStatusAt: MutableMap<String, Long> = mutableMapOf()

    private fun registerMyProfileListener() {
        viewModelScope.launch { refreshMyProfileNow() }
    }

    private fun startPresenceHeartbeat() {
        // Cancelling any earlier loop keeps a single heartbeat running per session.
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            // Refreshes presence once a minute while the session is active and the app is in the foreground.
            while (true) {
                // The first presence refresh comes a full minute after start, not immediately; the
                // cancellable delay also ends the loop when the job is cancelled.
                delay(60_000L)
                // Ticks that fail the check are skipped, but the loop keeps running.
                if (sessionStarted && appForeground && phase == AuthPhase.READY) {
                    setPresence(true)
                }
            }
        }
    }

    // --- local first render ----------------------------------------------------

    private fun loadLocalStatuses(uid: String) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            try {
                var items = ctx.statuses().allStored(uid)
                val mails = ctx.statuses().allMailboxStored(uid)
                if (mails.isNotEmpty())
                    // distinctBy keeps the first occurrence, so a stored item wins over a mailbox
                    // item with the same id.
                    items = (items + mails).distinctBy { it.id }
                localStatusItems = items
            } catch (t: Throwable) {
                // Any load failure leaves an empty list rather than a partial merge.
                localStatusItems = emptyList()
            }
        }
    }

    internal fun publishStatuses() {
        val uid = myUid ?: return
        // Only other users' statuses, newest first. The feed is marked loaded even when it is
        // empty.
        statuses = localStatusItems.filter { it.uid != uid }.sortedByDescending { it.createdAt }
        statusesLoaded = true
    }

    internal fun publishMyStatuses() {
        val uid = myUid ?: return
        // Only the user's own statuses, newest first, passed on so pending posts can be matched
        // against them.
        myStatuses = localStatusItems.filter { it.uid == uid }.sortedByDescending { it.createdAt }
        reconcilePendingStatusPosts(myStatuses)
    }

    private fun purgeLocalStatus(statusId: String) {
        val ctx = appContext ?: return
        // Only statuses already held in memory are purged from storage.
        if (localStatusItems.none { it.id == statusId }) return
        viewModelScope.launch {
            try {
                ctx.statuses().purgeById(statusId)
                // The in-memory list is filtered only after the stored copy is purged, so a failed
                // purge keeps the item visible.
                localStatusItems = localStatusItems.filter { it.id != statusId }
            } catch (t: Throwable) {}
        }
    }

    // --- Hygiene ---------------------------------------------------------------

    private var localStatusSweepAt = 0L

    // Sweeps expired local statuses at most once a minute.
    private fun sweepLocalStatusesThrottled() {
        val now = System.currentTimeMillis()
        // At most one sweep per minute: a call at t=0 runs, one at t=59_999 is skipped, and one at
        // t=60_000 runs.
        if (now - localStatusSweepAt < 60_000L) return
        // The timestamp is stamped before the context check, so a call with no context still uses
        // up the one-minute window.
        localStatusSweepAt = now
        val ctx = appContext ?: return
        viewModelScope.launch {
            try { ctx.statuses().sweepExpired() } catch (t: Throwable) {}
        }
    }

    internal fun persistOwnStatusRecord(item: StatusItem) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            // Saving comes before pruning so the prune step also sees the new record.
            ctx.statuses().saveOwnRecord(item)
            ctx.statuses().pruneOwnToAlive()
        }
    }

    private fun cleanupMyExpiredStatuses() {
        val ctx = appContext ?: return
        viewModelScope.launch {
            try { ctx.statuses().sweepExpired() } catch (t: Throwable) {}
        }
    }

    private fun registerStatusesListener() {
        publishStatuses()
    }

    private fun tearDownStatusFeed() {
        statusFeedChunks = emptyMap()
        statusFeedChunkLists = emptyList()
    }

    private fun registerMyStatusesListener() {
        publishMyStatuses()
    }

    private fun registerListingsListener() {
        listingsLoaded = true
        listings = emptyList()
    }

    fun loadMoreListings() {}

    private fun registerChatsListener() {
        viewModelScope.launch { refreshChatsNow() }
    }

    internal fun stopSession() {
        sessionStarted = false
        // Every job is cancelled and nulled so the next session starts fresh ones instead of
        // finding stale handles.
        pollJob?.cancel(); pollJob = null
        chatsRegRetryJob?.cancel(); chatsRegRetryJob = null
        myProfileRegRetryJob?.cancel(); myProfileRegRetryJob = null
        myStatusesRegRetryJob?.cancel(); myStatusesRegRetryJob = null
        listingsRegRetryJob?.cancel(); listingsRegRetryJob = null
        statusViewsRetryJob?.cancel(); statusViewsRetryJob = null
        // Clearing these one-shot flags lets the next session run its migration and trim again.
        pinMigrationStarted = false
        contactsTrimStarted = false
        heartbeatJob?.cancel(); heartbeatJob = null
        searchJob?.cancel(); searchJob = null

        myProfileReg?.cancel(); myProfileReg = null
        chatsReg?.cancel(); chatsReg = null

        invitesInReg?.cancel(); invitesInReg = null
        invitesOutReg?.cancel(); invitesOutReg = null
        relsAReg?.cancel(); relsAReg = null
        relsBReg?.cancel(); relsBReg = null
        invitesInRetryJob?.cancel(); invitesInRetryJob = null
        invitesOutRetryJob?.cancel(); invitesOutRetryJob = null
        relsARetryJob?.cancel(); relsARetryJob = null
        relsBRetryJob?.cancel(); relsBRetryJob = null
        incomingInvites = emptyList()
        outgoingInvites = emptyList()
        relPartners = emptySet()
        relPartnersFromA = emptySet()
        relPartnersFromB = emptySet()
        relContactsSynced.clear()

        tearDownStatusFeed()
        statusFeedContactKey = null

        myStatusesReg?.cancel(); myStatusesReg = null
        listingsReg?.cancel(); listingsReg = null
        // Jobs are cancelled before the map is cleared; clearing alone would leave them running.
        for (j in statusViewRegs.values) j.cancel()
        statusViewRegs.clear()
        viewCheckedIds.clear()

        // Profile fetch timestamps, badges and premium state are account-scoped, so wipe them here.
        profileFetchAt.clear()
        verifiedFetchAt.clear()
        verifiedUids = emptySet()
        officialFetchAt.clear()
        officialUids = emptySet()
        iAmPremium = false
        myPremiumTier = null

        // Evicted message ids are account-scoped too.
        evictedDeletedMsgIds.clear()

        statuses = emptyList()
        myStatuses = emptyList()
        listings = emptyList()
        myStatusViews = emptyMap()
        myViewedStatusIds = emptySet()

        // Load flags, mailbox listeners and local caches are reset for the next session.
        chatsLoaded = false
        listingsLoaded = false
        statusesLoaded = false
        for (j in mailboxRegs.values) j.cancel()
        mailboxRegs.clear()
        for (j in mailboxRetryJobs.values) j.cancel()
        mailboxRetryJobs.clear()
        courierSweepDone = false
        localStatusItems = emptyList()
        serverMyStatuses = emptyList()
        chatPreviews = emptyMap()
        chatRawCache.clear()
        directListing = null
        directListingMissingId = null
        viewedStatusAt.clear()

        persistedProfileJson.clear()
        profileStoreSeed = emptyMap()
        // Cancelling here stops a pending persist from writing data from the previous account.
        sessionPersistJob?.cancel(); sessionPersistJob = null

        closeRoom()
        closeInfo()

        storeSendingIds = emptySet()
    }

    // --- Profiles --------------------------------------------------------------

    private var profileStoreSeed: Map<String, UserProfile> = emptyMap()
    private val persistedProfileJson = mutableMapOf<String, String>()
    private var sessionPersistJob: Job? = null

    internal fun applyProfile(profile: UserProfile) {
        // Called before the map is replaced so the previous profile is still available for
        // comparison.
        noteProfilePhotoTransition(profiles[profile.uid], profile)
        profiles = profiles + (profile.uid to profile)
        persistProfile(profile)
    }

    // Writes the profile to disk only when its serialized form changed since the last write.
    private fun persistProfile(profile: UserProfile) {
        val ctx = appContext ?: return
        // A profile that fails to serialize is neither cached nor written, so the next call tries
        // again.
        val serialized = try {
            ProfileStore.serialize(profile)
        } catch (e: Throwable) {
            return
        }
        // The cache entry is updated before the write is launched, so a failed write is not
        // retried until the profile's serialized form changes.
        if (persistedProfileJson[profile.uid] == serialized) return
        persistedProfileJson[profile.uid] = serialized
        viewModelScope.launch {
            try { ProfileStore.write(ctx, profile.uid, serialized) } catch (_: Throwable) {}
        }
    }

    // --- loads -----------------------------------------------------------------

    private fun loadStoredSessionScalars(uid: String) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            // Each load has its own try, so one failing store does not skip the others.
            try {
                ctx.inBlocks().all(uid)
            } catch (_: Throwable) {}
            try {
                ctx.lockedChats().ids(uid)
            } catch (_: Throwable) {}
            try {
                ctx.chatPins().rows(uid)
            } catch (_: Throwable) {}
        }
    }
}
