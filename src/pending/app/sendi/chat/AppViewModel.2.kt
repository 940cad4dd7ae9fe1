package app.sendi.chat

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import java.util.Date

/**
 * ViewModel for the app. Holds the app-wide observable UI state.
 */
class AppViewModel : ViewModel() {
    var authError by mutableStateOf<String?>(null)

    var roomChat by mutableStateOf<ChatItem?>(null)
        internal set
    var roomMessages by mutableStateOf<List<MessageItem>>(emptyList())

    /**
     * null is kept apart from an empty list.
     */
    var infoMessages by mutableStateOf<List<MessageItem>?>(null)
        internal set

    // ── Pending photo actions (per chat) ──
    // The photo the user picked for a reply or a delete, plus the chat
    // it belongs to.
    var pendingPhotoReply by mutableStateOf<MessageItem?>(null)
    var pendingPhotoReplyChatId by mutableStateOf<String?>(null)
    var pendingPhotoDelete by mutableStateOf<MessageItem?>(null)
    var pendingPhotoDeleteChatId by mutableStateOf<String?>(null)

    // ── Per-message send status for the current room (my own messages) ──
    // Maps message id → send state.
    var roomSendStates by mutableStateOf<Map<String, Int>?>(null)
        private set

    var storeSendingIds by mutableStateOf<Set<String>?>(null)
        internal set

    // Chat previews keyed by chat id: the last stored message per chat.
    var chatPreviews by mutableStateOf<Map<String, MessageStore.Row>?>(null)
        internal set

    // Room sync error. null = healthy.
    var roomSyncError by mutableStateOf<String?>(null)
        private set

    // ── Sync repair ──────
    // `syncRepairBusy` is true while a repair runs; `syncRepairError` is
    // the last repair failure.
    var syncRepairBusy by mutableStateOf(false)
        private set
    var syncRepairError by mutableStateOf<String?>(null)
        private set

    // ── Google Drive backup ─────────────────────────────────────────
    var backupEmail by mutableStateOf<String?>(null)
        internal set
    var backupInfo by mutableStateOf<DriveBackup.BackupInfo?>(null)
        internal set
    var backupBusy by mutableStateOf(false)
        internal set
    var backupProgress by mutableStateOf(0f)
        internal set
    var backupStageText by mutableStateOf<String?>(null)
        internal set
    var backupError by mutableStateOf<String?>(null)
        /**
         * The setter is public, unlike its neighbours, so the error can be written or cleared from
         * outside this class.
         */
        set
    var backupNeedsPassword by mutableStateOf(false)
        private set
    var backupLockEnabled by mutableStateOf(false)
        private set

    var backupAutoEnabled by mutableStateOf(false)
        private set

    // Human-readable result of the last backup run.
    var backupLastStatus by mutableStateOf<String?>(null)
        internal set

    // Set when Drive needs one-time consent; the UI launches it.
    var backupConsentIntent by mutableStateOf<Intent?>(null)
        internal set
    // A backup found on Drive, awaiting the user's choice.
    var restoreOffer by mutableStateOf<DriveBackup.BackupInfo?>(null)
        internal set
    var restoreBusy by mutableStateOf(false)
        internal set
    var restoreProgress by mutableStateOf(0f)
        internal set
    var restoreStageText by mutableStateOf<String?>(null)
        internal set
    var restoreError by mutableStateOf<String?>(null)
        /**
         * The setter is public, like backupError's, so the restore error can be written or cleared
         * from outside.
         */
        set
    var restoreNeedsPassword by mutableStateOf(false)
        internal set
    var backupLocalMessages by mutableStateOf(0)
        private set
    var lastBackupCompletedAt by mutableStateOf(0L)
        internal set
    var signOutBackupBusy by mutableStateOf(false)
        private set
    // Result of the backup run before sign-out, kept apart from
    // `backupError`.
    var signOutBackupError by mutableStateOf<String?>(null)
        private set

    // ── Discovery ─────────
    // `searchResults` is null before the first search.
    var searchResults by mutableStateOf<List<UserProfile>?>(null)
        private set
    var searching by mutableStateOf(false)
        private set

    var incomingInvites by mutableStateOf<List<Invite>>(emptyList())
        private set
    var outgoingInvites by mutableStateOf<List<Invite>>(emptyList())
        private set
    var relPartners by mutableStateOf<Set<String>>(emptySet())
        private set

    // ── Statuses ──
    var statuses by mutableStateOf<List<StatusItem>>(emptyList())
        private set
    var myStatuses by mutableStateOf<List<StatusItem>>(emptyList())
        private set
    /**
     * The list reference never changes; entries are added and removed in place, and Compose
     * observes those changes.
     */
    val pendingStatusPosts: SnapshotStateList<PendingStatusPost> = mutableStateListOf()
    var myStatusViews by mutableStateOf<Map<String, Map<String, Date>>?>(null)
        internal set
    var myViewedStatusIds by mutableStateOf<Set<String>?>(null)
        internal set

    var listings by mutableStateOf<List<ListingItem>>(emptyList())
        private set

    /**
     * null is kept apart from an empty list.
     */
    internal var localStatusItems by mutableStateOf<List<StatusItem>?>(null)

    // Drives the "please update" full-screen gate.
    var versionBlocked by mutableStateOf(false)
        private set

    // Coming to the foreground retries sends left stranded in the background.
    var appForeground = false
        set(value) {
            // The field is stored before recovery runs, so anything reading appForeground during
            // recovery already sees true. The setter runs on every assignment, so setting true
            // again while already true retries stranded sends again.
            field = value
            if (value) {
                // Only the switch to foreground retries sends; going to background does nothing
                // more.
                maybeRecoverStrandedSends()
            }
        }

    // How many messages the open room is asking for.
    var roomMessageLimit by mutableIntStateOf(100)
        private set

    // Paging state: true when older messages may still exist on the server.
    var roomHasMore by mutableStateOf(true)
        private set

    // Notice shown after an open room had to be closed. UI clears it on dismiss.
    var roomClosedNotice by mutableStateOf<String?>(null)

    // Verified UIDs.
    var verifiedUids by mutableStateOf<Set<String>?>(null)
        internal set

    // Official UIDs.
    var officialUids by mutableStateOf<Set<String>?>(null)
        internal set

    // ── Premium ──────────────────────────────────────
    var iAmPremium by mutableStateOf(false)
        internal set

    // Premium tier of the signed-in user; only meaningful while
    // [iAmPremium] is true.
    var myPremiumTier by mutableStateOf<String?>(null)
        internal set

    // Server-served UI strings.
    var appTexts by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Looks up a UI string, falling back to the built-in default text
     *  and then to an empty string. */
    fun appText(key: String): String = appTexts[key] ?: SENDI_DEFAULT_TEXTS[key].orEmpty()
}
