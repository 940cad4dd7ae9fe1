package app.sendi.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AppViewModel : ViewModel() {
    private var sessionStarted = false

    private var appContext: Context? = null
    private var connectivityCallbackRegistered = false
    private var lastStrandedRecoveryAt = 0L
    private var strandedRecoveryJob: Job? = null

    private val lastTypingWrite = mutableMapOf<String, Long>()

    // Ids of deleted image messages whose local media has already been evicted.
    private val evictedDeletedMsgIds = mutableSetOf<String>()

    // ── Open chat & live message subscription ─────────────────────────────
    private var openRoomId: String? = null
    private var roomCollectJob: Job? = null
    private var roomRegRetryJob: Job? = null
    private var roomChatReg: Job? = null
    private var roomMsgReg: Job? = null

    /**
     * Publishes the stored rows as the visible room messages and their send states,
     * assigning each only when it changed.
     */
    internal fun applyRoomRows(rows: List<MessageStore.Row>) {
        val nextMessages = rows.map { it.item }
        if (nextMessages != roomMessages) roomMessages = nextMessages
        val nextSendStates = rows.associate { it.item.id to it.sendState }
        if (nextSendStates != roomSendStates) roomSendStates = nextSendStates
        // More pages are assumed while a read fills the whole window. For example, a limit of 150
        // returning 150 rows sets this true, while 149 rows sets it false. An exact fit still
        // reports true once.
        roomHasMore = rows.size >= roomMessageLimit
    }

    /**
     * Refreshes the room by running a full inbox sync.
     */
    private suspend fun fetchRoomWindow(chatId: String) {
        syncInboxNow()
    }

    /**
     * Room listeners for the open chat. A permission error closes the room; any other
     * failure schedules a re-listen.
     */
    private fun registerRoomListeners(chatId: String) {
        val uid = myUid ?: return
        viewModelScope.launch {
            // The uid captured above is compared again once the coroutine runs. A sign-out or
            // account switch in between makes this registration do nothing.
            if (myUid != uid) return@launch
            try {
                fetchRoomWindow(chatId)
                // A successful fetch cancels any retry that is still waiting.
                roomRegRetryJob?.cancel()
                roomRegRetryJob = null
            } catch (e: Exception) {
                if (isPermissionDenied(e)) onRoomAccessLost()
                else scheduleRoomRelisten(chatId)
            }
        }
    }

    private fun isPermissionDenied(error: Exception): Boolean {
        return error is RestException && error.isForbidden
    }

    internal fun onRoomAccessLost() {
        roomClosedNotice = "Kamu tidak lagi anggota obrolan ini."
        closeRoom()
    }

    // Grows the local window by one page and restarts collecting the room from the store.
    fun loadOlderMessages() {
        val chatId = openRoomId ?: return
        if (!roomHasMore) return
        // Each call widens the window by 150 rows, e.g. 150 to 300. The old collector is cancelled
        // first so that only one flow writes the room state.
        roomMessageLimit += 150
        appContext?.let { ctx ->
            roomCollectJob?.cancel()
            roomCollectJob = viewModelScope.launch {
                MessageStore.observe(ctx, chatId, roomMessageLimit).collect { rows -> applyRoomRows(rows) }
            }
        }
        registerRoomListeners(chatId)
    }

    // Reclaims the local cache of images deleted for everyone. Each message is evicted
    // only once.
    private fun evictDeletedMediaLocally(msgs: List<MessageItem>) {
        val ctx = appContext ?: return
        val notYetEvicted = msgs.filter { it.deletedForAll && it.type == "image" && it.id !in evictedDeletedMsgIds }
        if (notYetEvicted.isEmpty()) return
        // Ids are marked before the launched eviction runs, so a repeat call can't queue the same
        // message twice. A failed eviction stays marked and is not retried.
        evictedDeletedMsgIds.addAll(notYetEvicted.map { it.id })
        viewModelScope.launch {
            notYetEvicted.forEach { m ->
                if (m.planId != null) MediaCacheStore.evictPlan(ctx, m.planId)
                else m.media?.storageKeys?.forEach { key -> MediaCacheStore.deleteCiphertext(ctx, key) }
            }
        }
    }

    // Re-registers the room listeners after 2s if the same room is still open.
    private fun scheduleRoomRelisten(chatId: String) {
        // The room is checked again after the delay, because it may be closed or switched during
        // the 2s wait.
        if (openRoomId != chatId) return
        roomRegRetryJob?.cancel()
        roomRegRetryJob = viewModelScope.launch {
            delay(2000)
            if (openRoomId == chatId) registerRoomListeners(chatId)
        }
    }

    private var roomProfileUid: String? = null
    private var roomProfileReg: Job? = null
    private var roomProfileRegRetryJob: kotlinx.coroutines.Job? = null

    fun closeRoom() {
        roomCollectJob?.cancel()
        roomCollectJob = null
        roomRegRetryJob?.cancel()
        roomRegRetryJob = null
        roomProfileRegRetryJob?.cancel()
        roomProfileRegRetryJob = null
        roomChatReg?.cancel()
        roomChatReg = null
        roomMsgReg?.cancel()
        roomMsgReg = null
        roomProfileReg?.cancel()
        roomProfileReg = null
        roomProfileUid = null
        // Clearing the id makes pending relisten and mark-read guards fail for this chat.
        openRoomId = null
        roomChat = null
        roomMessages = emptyList()
        roomSendStates = emptyMap()
        roomHasMore = false
        roomSyncError = null
    }

    // ── Info panel ─────────────────────────────────────────────────────────
    private var infoChatId: String? = null
    private var infoCollectJob: Job? = null

    fun openInfo(chatId: String) {
        // Reopening the chat that is already being collected changes nothing.
        if (infoChatId == chatId && infoCollectJob != null) return
        closeInfo()
        infoChatId = chatId
        val ctx = appContext ?: return
        // Seed from the local store before the live collection starts.
        val seed = try {
            // This blocks the calling thread until the store read returns. On any failure the list
            // stays empty, as closeInfo left it.
            runBlocking { MessageStore.loadInfo(ctx, chatId) }
        } catch (_: Throwable) {
            null
        }
        if (seed != null) infoMessages = seed
        infoCollectJob = viewModelScope.launch {
            MessageStore.observeInfo(ctx, chatId).collect { infoMessages = it }
        }
        viewModelScope.launch { syncInboxNow() }
    }

    fun closeInfo() {
        infoCollectJob?.cancel(); infoCollectJob = null
        infoChatId = null; infoMessages = emptyList()
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    /**
     * Best-effort mark-as-read: clear OUR unread counter, and stamp OUR deliveredAt and
     * readAt. Gated on openRoomId still being this chat, so nothing gets written after
     * the user backs out. Fire-and-forget.
     */
    internal fun maybeMarkRead(chat: ChatItem) {
        val uid = myUid ?: return
        if (openRoomId != chat.id) return
        val lastAt = chat.lastAt ?: return
        val now = System.currentTimeMillis()
        val up = HashMap<String, Any>()
        // Only stamp what is actually behind.
        if (chat.myUnread(uid) > 0L) up["unread.$uid"] = 0L
        val prevDelivered = chat.deliveredAt[uid]
        // Only an older stamp is rewritten. An equal timestamp counts as current.
        if (prevDelivered == null || prevDelivered.before(lastAt)) up["deliveredAt.$uid"] = now
        // Stamp readAt unless read receipts are turned off; an unknown profile counts as on.
        if (myProfile == null || myProfile!!.readReceipts == true) {
            val prevRead = chat.readAt[uid]
            if (prevRead == null || prevRead.before(lastAt)) up["readAt.$uid"] = now
        }
        // When nothing is behind, there is no write and no local change.
        if (up.isEmpty()) return
        // Reflect OUR stamps on the open room right away instead of after the server
        // round-trip. Only when we're still looking at this chat (closeRoom nulls roomChat).
        roomChat?.takeIf { it.id == chat.id }?.let { cur ->
            roomChat = cur.copy(
                unread = cur.unread + (uid to 0L),
                deliveredAt = cur.deliveredAt + (uid to Date(now)),
                readAt = if (myProfile == null || myProfile!!.readReceipts == true) cur.readAt + (uid to Date(now)) else cur.readAt,
            )
        }
        // Failures are swallowed. The local copy set above is not reverted.
        viewModelScope.launch { runCatching { mutateChat(chat.id, up) } }
    }

    /**
     * Throttled "I'm typing …": stamps typing.<uid> = now on the chat doc so the other
     * side picks it up via its listener. Writes at most once per 3s per chat.
     */
    fun onTyping(chatId: String) {
        val uid = myUid ?: return
        val now = System.currentTimeMillis()
        // A chat with no recorded write always passes. For example, a write at 0ms means a call at
        // 2500ms is skipped and a call at 3000ms writes again.
        val last = lastTypingWrite[chatId] ?: 0L
        if (now - last < 3000) return
        // The time is recorded before the write, so a failed write still throttles the next 3s.
        lastTypingWrite[chatId] = now
        viewModelScope.launch { runCatching { mutateChat(chatId, mapOf("typing.$uid" to now)) } }
    }

    // ── Recovery actions on a failed optimistic message ────────────────────
    fun retryPendingSend(id: String, silent: Boolean = false) {
        val ctx = appContext ?: return
        viewModelScope.launch { retryPendingSendTask(ctx, id, this@AppViewModel, silent) }
    }

    /**
     * Re-dispatches sends left stuck in `pending`.
     */
    fun maybeRecoverStrandedSends() {
        val ctx = appContext ?: return
        val uid = myUid ?: return
        if (!sessionStarted) return
        // Skip while a recovery pass is still running or one ran within the last 20s.
        if (strandedRecoveryJob?.isActive == true) return
        val now = System.currentTimeMillis()
        if (now - lastStrandedRecoveryAt < 20_000) return
        // Wait until the OS reports a usable network.
        if (!SyncHealth.hasConnectivity(ctx)) return
        // The timestamp is taken only when a pass actually starts. Calls skipped for lack of
        // network don't push back the 20s window.
        lastStrandedRecoveryAt = now
        strandedRecoveryJob = viewModelScope.launch {
            maybeRecoverStrandedSendsTask(ctx, uid, this@AppViewModel)
        }
    }

    private fun registerConnectivityRecovery(ctx: Context) {
        if (connectivityCallbackRegistered) return
        // The flag is set before registration, so a failed or skipped registration is never
        // attempted again for this instance.
        connectivityCallbackRegistered = true
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = maybeRecoverStrandedSends()
            })
        } catch (_: Throwable) {}
    }

    /** Drops a failed pending message without retrying. */
    fun discardPendingSend(id: String) {
        val ctx = appContext ?: return
        viewModelScope.launch { discardPendingSendTask(ctx, id) }
    }
}
