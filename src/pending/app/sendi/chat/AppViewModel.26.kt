package app.sendi.chat

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {

    val pendingStatusPosts: SnapshotStateList<PendingStatusPost> = mutableStateListOf()

    internal val viewedStatusAt: MutableMap<String, Long> = mutableMapOf()

    internal var appContext: Context? = null

    private var lastStatusReplyKey: String? = null
    private var lastStatusReplyAt = 0L

    fun retryStatusPost(id: String) {
        val entry = pendingStatusPosts.firstOrNull { it.id == id } ?: return
        if (entry.state == "sending") return
        // If the post already exists, don't write a duplicate — just clear the entry.
        val alreadyOnServer = myStatuses.any { it.id == id } ||
            localStatusItems.any { it.id == id }
        if (alreadyOnServer) {
            removePendingStatusPost(id)
            return
        }
        // Marking "sending" before the write makes a repeated retry return at the state check
        // above instead of writing the post twice.
        markPendingStatusPost(id, "sending")
        writeStatusPost(entry)
    }

    fun discardStatusPost(id: String) {
        removePendingStatusPost(id)
    }

    // ── Persist pending status posts ──────────────────────────────────────────
    // Files live in filesDir/status_outbox/ (one JSON per post).
    internal fun statusOutboxDir(ctx: Context): File = File(ctx.filesDir, "status_outbox").also { it.mkdirs() }

    private fun persistPendingStatusPost(entry: PendingStatusPost) {
        // Without a context the entry is kept only in memory.
        val ctx = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            savePendingStatusPost(entry, this@AppViewModel, ctx)
        }
    }

    private fun deletePendingStatusPostFile(id: String) {
        val ctx = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // A failed delete is ignored; a leftover file would be loaded again at the next load.
            runCatching { File(statusOutboxDir(ctx), "$id.json").delete() }
        }
    }

    private fun loadPendingStatusPosts() {
        val ctx = appContext ?: return
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) { loadStoredPendingStatusPosts(ctx) }
            if (loaded.isNotEmpty()) {
                val existingIds = pendingStatusPosts.map { it.id }.toHashSet()
                // Ids already in memory are skipped, so their in-memory state wins over the stored
                // copy; sorting by id gives a fixed order for the restored entries.
                pendingStatusPosts.addAll(loaded.filter { it.id !in existingIds }.sortedBy { it.id })
            }
        }
    }

    private fun upsertPendingStatusPost(entry: PendingStatusPost) {
        val idx = pendingStatusPosts.indexOfFirst { it.id == entry.id }
        if (idx >= 0) pendingStatusPosts[idx] = entry else pendingStatusPosts.add(entry)
        persistPendingStatusPost(entry)
    }

    internal fun markPendingStatusPost(id: String, stateToSet: String) {
        val idx = pendingStatusPosts.indexOfFirst { it.id == id }
        // An unknown id changes nothing and writes no file, so a removed entry is not recreated on
        // disk.
        if (idx < 0) return
        val cur = pendingStatusPosts[idx]
        val updated = cur.copy(state = stateToSet)
        pendingStatusPosts[idx] = updated
        persistPendingStatusPost(updated)
    }

    internal fun removePendingStatusPost(id: String) {
        pendingStatusPosts.removeAll { it.id == id }
        deletePendingStatusPostFile(id)
    }

    /** Reconcile: if any pending status now exists in [list], drop the local
     *  pending entry. */
    private fun reconcilePendingStatusPosts(list: List<StatusItem>) {
        if (pendingStatusPosts.isEmpty()) return
        val liveIds = list.map { it.id }.toHashSet()
        // filter builds a separate list first, because removePendingStatusPost mutates
        // pendingStatusPosts and must not run while that same list is being iterated.
        pendingStatusPosts
            .filter { it.id in liveIds }
            .forEach { removePendingStatusPost(it.id) }
    }

    fun deleteStatus(statusId: String) {
        val myUid = myUid ?: return
        // Only a status with my uid gets a remote delete; any other match is purged locally only.
        val mine = (myStatuses + localStatusItems).firstOrNull { it.id == statusId && it.uid == myUid }
        if (mine != null) {
            // Update list/views UI immediately, server delete in background.
            myStatusViews = myStatusViews - statusId
            purgeLocalStatus(statusId)
            val audience = mine.audience
                ?: (myProfile?.contacts ?: emptyList()).filter { it != myUid }.distinct()
            if (audience.isNotEmpty()) {
                viewModelScope.launch {
                    deleteStatusRemotely(statusId, myUid, mine, audience)
                }
            }
        } else {
            purgeLocalStatus(statusId)
        }
    }

    fun markStatusViewed(statusId: String) {
        val myUid = myUid ?: return
        if (statusId in myViewedStatusIds) return
        // Optimistic: flip local state immediately.
        myViewedStatusIds = myViewedStatusIds + statusId
        viewedStatusAt[statusId] = System.currentTimeMillis()
        persistSessionScalars()
        val item = statuses.firstOrNull { it.id == statusId }
            ?: localStatusItems.firstOrNull { it.id == statusId }
        val ctx = appContext
        // If the item or context is missing, the view is recorded locally only.
        if (item != null && ctx != null) {
            viewModelScope.launch { markStatusViewedRemotely(ctx, item, this@AppViewModel, statusId, myUid) }
        }
    }

    fun sendStatusReply(authorUid: String, status: StatusItem, replyText: String, onReady: (String) -> Unit) {
        val myUid = myUid ?: return
        // Trim first, then cap at 4000 characters; whitespace-only text is dropped below.
        val safeReply = replyText.trim().take(4000)
        if (safeReply.isEmpty()) return
        val chatId = dmChatId(myUid, authorUid)
        // Build a stable key for this reply so a double-tap doesn't push the
        // same message into the chat twice.
        val key = "$authorUid|${status.id}|$safeReply"
        val now = System.currentTimeMillis()
        // Allow the same (target, status, text) tuple once per 3 seconds. After
        // that legitimate identical replies (e.g. user re-tap "halo") still pass.
        if (key == lastStatusReplyKey && now - lastStatusReplyAt < 3000) {
            // Already fired essentially at this moment — just open the chat.
            onReady(chatId)
            return
        }
        lastStatusReplyKey = key
        lastStatusReplyAt = now
        val statusSnippet = if (status.type == "image") {
            status.caption?.takeIf { it.isNotBlank() } ?: "Status foto"
        } else {
            // Text statuses are cut to 60 characters for the snippet.
            status.text.trim().take(60).ifBlank { "Status teks" }
        }
        // The DM chat is set up locally before the message is written into it.
        ensureDmLocal(myUid, authorUid, chatId)
        writeMessage(
            chatId = chatId,
            type = "statusReply",
            text = safeReply,
            audienceOverride = null,
            extra = mapOf("statusId" to status.id, "statusSnippet" to statusSnippet),
        )
        onReady(chatId)
    }

    fun createListing(
        title: String,
        price: Long,
        category: String,
        condition: String,
        description: String,
        location: String,
        locationName: String = "",
        locationType: String = "",
        locationProvince: String = "",
        imgB64: String,
        thumbB64: String?,
        onDone: () -> Unit,
        onError: (String) -> Unit
    ) {
        val msg = "Fitur jual beli sedang disiapkan."
        notifyUser(msg)
        onError(msg)
    }

    // ── Direct listing fetch ──────────────────────────────────────────────────────
    // Listings are not available yet, so an unknown id is only marked as missing.
    fun fetchListingDirect(listingId: String) {
        if (directListing?.id == listingId || directListingMissingId == listingId) return
        directListingMissingId = listingId
    }

    fun clearDirectListing() {
        // Clearing both lets a later fetch of the same id pass the early return.
        directListing = null
        directListingMissingId = null
    }

    fun updateListing(
        listingId: String,
        fields: Map<String, Any>,
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ) {
        onError("Fitur jual beli sedang disiapkan.")
    }

    fun deleteListing(listingId: String) {
        appContext?.let { ctx ->
            viewModelScope.launch {
                deleteListingRemotely(ctx, listingId)
            }
        }
    }

    fun setListingStatus(listingId: String, status: String) {
        // No-op.
    }

}
