package app.sendi.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * UI-facing state lives in Compose snapshot properties with private or internal setters.
 * Composables can read it, while writes stay inside this class or module.
 */
class AppViewModel : ViewModel() {

    companion object {
        /**
         * 3,600,000 ms is one hour (60 × 60 × 1000).
         */
        const val DELETE_FOR_ALL_WINDOW_MS = 3_600_000L
        /**
         * 2,592,000,000 ms is 30 days (30 × 86,400,000).
         */
        const val ENVELOPE_TTL_MS = 2_592_000_000L
        const val MAILBOX_WINDOW = 100
        const val MAX_ABOUT_CHARS = 140
        const val MAX_CAPTION_CHARS = 1000
        const val MAX_LISTING_DESC_CHARS = 2000
        const val MAX_LISTING_TITLE_CHARS = 100
        const val MAX_MESSAGE_CHARS = 4000
        const val MAX_NAME_CHARS = 60
        const val MAX_SNIPPET_CHARS = 120
        const val MAX_STATUS_TEXT_CHARS = 700
        const val PERSISTENCE_OWNER_KEY = "persistence_owner_uid"
    }

    internal var appContext: Context? = null
    private var appForeground = false
    private var backupJob: Job? = null
    internal var backupPendingAction: String? = null
    private var backupSessionKey: ByteArray? = null
    private var backupStateLoaded = false
    private var chatsReg: Job? = null
    private var chatsRegRetryJob: Job? = null
    private var coldStartHandled = false
    private var connectivityCallbackRegistered = false
    internal var contactsTrimStarted = false
    private var courierSweepDone = false
    private var doorbellJob: Job? = null
    private var heartbeatJob: Job? = null
    internal var infoChatId: String? = null
    private var infoCollectJob: Job? = null
    private var invitesInReg: Job? = null
    private var invitesInRetryJob: Job? = null
    private var invitesOutReg: Job? = null
    private var invitesOutRetryJob: Job? = null
    private var lastListingPostAt = 0L
    private var lastStatusPostAt = 0L
    private var lastStatusReplyAt = 0L
    private var lastStrandedRecoveryAt = 0L
    private var listingsReg: Job? = null
    private var listingsRegRetryJob: Job? = null
    private var localStatusSweepAt = 0L
    private var messageStoreJob: Job? = null
    @Volatile internal var myCardRaw: JSONObject? = null
    @Volatile internal var myE2ePub: String? = null
    private var myProfileReg: Job? = null
    private var myProfileRegRetryJob: Job? = null
    private var myStatusesReg: Job? = null
    private var myStatusesRegRetryJob: Job? = null
    internal var openRoomId: String? = null
    private var paymentConfigLoadStarted = false
    private var persistenceHealRunning = false
    private var pinMigrationStarted = false
    private var pollJob: Job? = null
    private var profileStoreLoadJob: Job? = null
    private var recheckJob: Job? = null
    private var relsAReg: Job? = null
    private var relsARetryJob: Job? = null
    private var relsBReg: Job? = null
    private var relsBRetryJob: Job? = null
    private var restoreJob: Job? = null
    private var restoreOfferChecked = false
    private var roomChatReg: Job? = null
    private var roomCollectJob: Job? = null
    private var roomMsgReg: Job? = null
    private var roomProfileReg: Job? = null
    private var roomProfileRegRetryJob: Job? = null
    private var roomProfileUid: String? = null
    private var roomRegRetryJob: Job? = null
    private var searchJob: Job? = null
    @Volatile private var serverReservedWords: Set<String>? = null
    @Volatile var sessionEmail: String? = null
        internal set
    private var sessionPersistJob: Job? = null
    internal var sessionStarted = false
    /**
     * The getter is public, but only this module can write it. Volatile lets off-main-thread
     * readers see the latest assignment without locking. A check-then-set sequence is still not
     * atomic.
     */
    @Volatile var sessionUid: String? = null
        internal set
    private var signOutBackupJob: Job? = null
    private var statusFeedContactKey: String? = null
    private var statusOutboxLoaded = false
    private var statusViewsRetryJob: Job? = null
    private var strandedRecoveryJob: Job? = null
    private var syncRepairJob: Job? = null
    private var textsLoadStarted = false
    private var versionGateChecked = false
    private var wordsConfigLoading = false

    internal val chatRawCache = mutableMapOf<String, JSONObject>()

    var phase by mutableStateOf(AuthPhase.LOADING)
        internal set
    /**
     * Starts with Home as the only entry. As with the other list and map states here,
     * recomposition follows only when a new collection is assigned, not when an existing one is
     * mutated.
     */
    var navStack by mutableStateOf(listOf<Screen>(Screen.Home))
        private set
    var homeTab by mutableIntStateOf(0)
    var myProfile by mutableStateOf<UserProfile?>(null)
        internal set
    var chats by mutableStateOf<List<ChatItem>>(emptyList())
        internal set
    var profiles by mutableStateOf<Map<String, UserProfile>>(emptyMap())
        private set
    var authBusy by mutableStateOf(false)
        internal set
    var authError by mutableStateOf<String?>(null)
        internal set
    var roomChat by mutableStateOf<ChatItem?>(null)
        private set
    var roomMessages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var infoMessages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var pendingPhotoReply by mutableStateOf<ChatMessage?>(null)
        private set
    var pendingPhotoReplyChatId by mutableStateOf<String?>(null)
        private set
    var pendingPhotoDelete by mutableStateOf<ChatMessage?>(null)
        private set
    var pendingPhotoDeleteChatId by mutableStateOf<String?>(null)
        private set
    var roomSendStates by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var storeSendingIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var chatPreviews by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    /**
     * These maps are plain collections, not Compose state. Changing them never triggers
     * recomposition.
     */
    private val mailboxRegs = mutableMapOf<String, Job>()
    private val mailboxRetryJobs = mutableMapOf<String, Job>()
    var roomSyncError by mutableStateOf<String?>(null)
        private set
    var syncRepairBusy by mutableStateOf(false)
        private set
    var syncRepairError by mutableStateOf<String?>(null)
        private set
    var backupEmail by mutableStateOf<String?>(null)
        private set
    var backupInfo by mutableStateOf<String?>(null)
        private set
    var backupBusy by mutableStateOf(false)
        private set
    var backupProgress by mutableStateOf(0f)
        private set
    var backupStageText by mutableStateOf<String?>(null)
        private set
    var backupError by mutableStateOf<String?>(null)
        private set
    var backupNeedsPassword by mutableStateOf(false)
        private set
    var backupLockEnabled by mutableStateOf(false)
        private set
    var backupAutoEnabled by mutableStateOf(false)
        private set
    var backupLastStatus by mutableStateOf<String?>(null)
        private set
    var backupConsentIntent by mutableStateOf<String?>(null)
        private set
    var restoreOffer by mutableStateOf<String?>(null)
        private set
    var restoreBusy by mutableStateOf(false)
        private set
    var restoreProgress by mutableStateOf(0f)
        private set
    var restoreStageText by mutableStateOf<String?>(null)
        private set
    var restoreError by mutableStateOf<String?>(null)
        private set
    var restoreNeedsPassword by mutableStateOf(false)
        private set
    private val e2eKeyCache = mutableMapOf<String, String>()
    private val e2eKeyMissAt = mutableMapOf<String, Long>()
    /**
     * Starts at -1, a value no real count can take, so 0 still means an actual count of zero.
     */
    var backupLocalMessages by mutableStateOf(-1)
        private set
    var lastBackupCompletedAt by mutableStateOf(0L)
        private set
    var signOutBackupBusy by mutableStateOf(false)
        private set
    var signOutBackupError by mutableStateOf<String?>(null)
        private set
    // Random token identifying this process instance.
    internal val processToken: String = UUID.randomUUID().toString()
    private val lastTypingWrite = mutableMapOf<String, Long>()
    var searchResults by mutableStateOf<List<UserProfile>>(emptyList())
        private set
    var searching by mutableStateOf(false)
        private set
    var incomingInvites by mutableStateOf<List<String>>(emptyList())
        private set
    var outgoingInvites by mutableStateOf<List<String>>(emptyList())
        private set
    var relPartners by mutableStateOf<Set<String>>(emptySet())
        private set
    private var relPartnersFromA: Set<String> = emptySet()
    private var relPartnersFromB: Set<String> = emptySet()
    private val relContactsSynced = mutableSetOf<String>()
    var statuses by mutableStateOf<List<StatusItem>>(emptyList())
        private set
    var myStatuses by mutableStateOf<List<StatusItem>>(emptyList())
        private set
    /**
     * A snapshot state list is observed in place, so adding or removing items recomposes readers.
     * The List-typed states above only notify when a new list is assigned.
     */
    private val pendingStatusPosts = mutableStateListOf<PendingStatusPost>()
    var myStatusViews by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    var myViewedStatusIds by mutableStateOf<Set<String>>(emptySet())
        private set
    private val statusViewRegs = mutableMapOf<String, Job>()
    private val viewCheckedIds = mutableSetOf<String>()
    var listings by mutableStateOf<List<Listing>>(emptyList())
        private set
    var localStatusItems by mutableStateOf<List<StatusItem>>(emptyList())
        private set
    private var serverMyStatuses: List<StatusItem> = emptyList()
    var versionBlocked by mutableStateOf(false)
        private set
    private val statusFeedRegs = mutableMapOf<Int, Job>()
    private val statusFeedRetryJobs = mutableMapOf<Int, Job>()
    private var statusFeedChunks: Map<Int, List<StatusItem>> = emptyMap()
    private var statusFeedChunkLists: List<List<String>> = emptyList()
    private var listingsLimit = 300L
    /**
     * The int-specialised state holds the value without boxing on each read or write.
     */
    var roomMessageLimit by mutableIntStateOf(150)
        private set
    var roomHasMore by mutableStateOf(false)
        private set
    var roomClosedNotice by mutableStateOf<String?>(null)
        private set
    private val evictedDeletedMsgIds = mutableSetOf<String>()
    internal val profileFetchAt = mutableMapOf<String, Long>()
    private var activeSearchQuery = ""
    /**
     * 10,000 ms is ten seconds.
     */
    private val SEARCH_TIMEOUT_MS = 10_000L
    private var lastStatusPostKey = ""
    private var lastListingPostKey = ""
    private var lastStatusReplyKey = ""
    var verifiedUids by mutableStateOf<Set<String>>(emptySet())
        private set
    internal val verifiedFetchAt = mutableMapOf<String, Long>()
    var officialUids by mutableStateOf<Set<String>>(emptySet())
        private set
    internal val officialFetchAt = mutableMapOf<String, Long>()
    var iAmPremium by mutableStateOf(false)
        private set
    var myPremiumTier by mutableStateOf<String?>(null)
        private set
    var appTexts by mutableStateOf(SENDI_DEFAULT_TEXTS)
        private set
    /**
     * Every entry is uppercase. A Set lookup compares exactly, so input must be uppercased before
     * it can match.
     */
    private val builtinReservedWords = setOf("SEND", "SENDY", "STAFF", "HELPER", "SYSTEM", "SERVER")
    var paymentConfig by mutableStateOf<JSONObject?>(null)
        private set
    var paymentConfigLoaded by mutableStateOf(false)
        private set
    var chatsLoaded by mutableStateOf(false)
        private set
    var listingsLoaded by mutableStateOf(false)
        private set
    var statusesLoaded by mutableStateOf(false)
        private set
    private var profileStoreSeed: Map<String, UserProfile> = emptyMap()
    private val persistedProfileJson = mutableMapOf<String, String>()
    internal val viewedStatusAt = mutableMapOf<String, Long>()
    var directListing by mutableStateOf<Listing?>(null)
        private set
    var directListingMissingId by mutableStateOf<String?>(null)
        private set

    init {
        phase = AuthPhase.LOADING
    }

    var pendingGoogleName by mutableStateOf("")
        private set
    var pendingGooglePhotoB64 by mutableStateOf<String?>(null)
        private set
    // PIN alphabet without look-alike characters (I, O, 0, 1).
    private val pinAlphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    /**
     * The PIN alphabet has 32 symbols (24 letters and 8 digits), so each character drawn uniformly
     * from it carries 5 bits. SecureRandom gives unpredictable draws, which java.util.Random does
     * not.
     */
    private val secureRandom = SecureRandom()
    internal val sendRetryAttempts = mutableMapOf<String, Int>()
    internal val sendRetryLastAt = mutableMapOf<String, Long>()

    /**
     * Every read goes through the volatile sessionUid, so two reads can return different values if
     * the session changes in between. Copy it into a local before a null check and its later use.
     */
    val myUid: String? get() = sessionUid
}
