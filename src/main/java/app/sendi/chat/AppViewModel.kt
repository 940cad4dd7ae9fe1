package app.sendi.chat

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.net.URL
import java.security.SecureRandom
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.ranges.IntRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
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
        private const val POLL_MS = 20_000L
    }

    internal var appContext: Context? = null
    private var backupJob: Job? = null
    internal var backupPendingAction: String? = null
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

    // ── Per-message send status for the current room (my own messages) ──
    // Maps message id → send state.
    var roomSendStates by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    var storeSendingIds by mutableStateOf<Set<String>>(emptySet())
        internal set

    // Chat previews keyed by chat id: the last stored message per chat.
    var chatPreviews by mutableStateOf<Map<String, MessageStore.Row>>(emptyMap())
        internal set
    /**
     * These maps are plain collections, not Compose state. Changing them never triggers
     * recomposition.
     */
    private val mailboxRegs = mutableMapOf<String, Job>()
    private val mailboxRetryJobs = mutableMapOf<String, Job>()
    /**
     * Starts at -1, a value no real count can take, so 0 still means an actual count of zero.
     */
    var backupLocalMessages by mutableStateOf(-1)
        private set
    // Random token identifying this process instance.
    internal val processToken: String = UUID.randomUUID().toString()
    private val lastTypingWrite = mutableMapOf<String, Long>()
    var searchResults by mutableStateOf<List<UserProfile>>(emptyList())
        private set
    var searching by mutableStateOf(false)
        private set
    private var relPartnersFromA: Set<String> = emptySet()
    private var relPartnersFromB: Set<String> = emptySet()

    var myStatusViews by mutableStateOf<Map<String, Map<String, Date>>>(emptyMap())
        internal set

    var myViewedStatusIds by mutableStateOf<Set<String>>(emptySet())
        internal set
    private val statusViewRegs = mutableMapOf<String, Job>()
    private val viewCheckedIds = mutableSetOf<String>()

    var localStatusItems by mutableStateOf<List<StatusItem>>(emptyList())
        internal set
    private var serverMyStatuses: List<StatusItem> = emptyList()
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
    internal val profileFetchAt = mutableMapOf<String, Long>()
    /**
     * 10,000 ms is ten seconds.
     */
    private val SEARCH_TIMEOUT_MS = 10_000L
    private var lastStatusPostKey = ""
    private var lastListingPostKey = ""
    private var lastStatusReplyKey = ""

    var verifiedUids by mutableStateOf<Set<String>>(emptySet())
        internal set
    internal val verifiedFetchAt = mutableMapOf<String, Long>()

    var officialUids by mutableStateOf<Set<String>>(emptySet())
        internal set
    internal val officialFetchAt = mutableMapOf<String, Long>()
    var appTexts by mutableStateOf(SENDI_DEFAULT_TEXTS)
        private set
    /**
     * Every entry is uppercase. A Set lookup compares exactly, so input must be uppercased before
     * it can match.
     */
    private val builtinReservedWords = setOf("SEND", "SENDY", "STAFF", "HELPER", "SYSTEM", "SERVER")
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

    var directListing by mutableStateOf<ListingItem?>(null)
        private set
    var directListingMissingId by mutableStateOf<String?>(null)
        private set

    init {
        phase = AuthPhase.LOADING
        Presence.profiles = { profiles }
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
    var lastBackupCompletedAt by mutableStateOf(0L)
        internal set
    var signOutBackupBusy by mutableStateOf(false)
        private set
    // Result of the backup run before sign-out, kept apart from
    // `backupError`.
    var signOutBackupError by mutableStateOf<String?>(null)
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

    var listings by mutableStateOf<List<ListingItem>>(emptyList())
        private set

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

    // Notice shown after an open room had to be closed. UI clears it on dismiss.
    var roomClosedNotice by mutableStateOf<String?>(null)

    // ── Premium ──────────────────────────────────────
    var iAmPremium by mutableStateOf(false)
        internal set

    // Premium tier of the signed-in user; only meaningful while
    // [iAmPremium] is true.
    var myPremiumTier by mutableStateOf<String?>(null)
        internal set

    /** Looks up a UI string, falling back to the built-in default text
     *  and then to an empty string. */
    fun appText(key: String): String = appTexts[key] ?: SENDI_DEFAULT_TEXTS[key].orEmpty()

    // Merges non-blank server texts over the defaults; a failed or timed-out load may be retried.
    fun ensureTextsLoaded() {
        if (textsLoadStarted) return
        textsLoadStarted = true
        viewModelScope.launch {
            try {
                val doc = withTimeoutOrNull(10_000) { fetchTextsDoc() } ?: run {
                    textsLoadStarted = false; return@launch
                }
                val merged = SENDI_DEFAULT_TEXTS.toMutableMap()
                doc.keys().forEach { k ->
                    val v = doc.opt(k) as? String
                    // Non-string or blank values keep the default text for that key.
                    if (v != null && v.isNotBlank()) merged[k] = v
                }
                appTexts = merged
            } catch (_: Throwable) {
                textsLoadStarted = false
            }
        }
    }

    /**
     * The server set replaces the built-in one entirely rather than adding to it.
     */
    fun effectiveReservedWords(): Set<String> = serverReservedWords ?: builtinReservedWords

    fun ensureWordsConfigLoaded() {
        viewModelScope.launch { loadWordsConfigIfNeeded() }
    }

    /** Loads the server's reserved usernames once; until then, or on failure, the built-in set applies. */
    private suspend fun loadWordsConfigIfNeeded() {
        // The loading flag stops overlapping launches, and once a server set is stored it is never
        // fetched again.
        if (wordsConfigLoading || serverReservedWords != null) return
        wordsConfigLoading = true
        try {
            val doc = withTimeoutOrNull(8_000) { fetchWordsDoc() } ?: return
            val arr = doc.optJSONArray("reserved")
            val reserved = (0 until (arr?.length() ?: 0)).mapNotNull {
                // Entries are trimmed and uppercased, and blank ones are dropped, so " admin "
                // becomes "ADMIN".
                arr?.optString(it)?.trim()?.uppercase().takeIf { w -> !w.isNullOrBlank() }
            }.toSet()
            // An empty or missing "reserved" array leaves the built-in set in force, and a later
            // call tries again.
            if (reserved.isNotEmpty()) serverReservedWords = reserved
        } catch (_: Throwable) {
        } finally {
            // Cleared on every exit, including timeout and error, so a failed load can be retried.
            wordsConfigLoading = false
        }
    }

    var paymentConfig by mutableStateOf<PaymentConfig?>(null)
        private set

    fun ensurePaymentConfigLoaded() {
        if (paymentConfigLoadStarted) return
        paymentConfigLoadStarted = true
        viewModelScope.launch {
            try {
                val doc = withTimeoutOrNull(10_000) { fetchPaymentDoc() } ?: run {
                    paymentConfigLoadStarted = false; return@launch
                }
                // "loaded" is set only after a successful fetch.
                paymentConfigLoaded = true
                // A missing or non-numeric price becomes 0, and fractions are truncated, so 4.99
                // becomes 4.
                val prem = (doc.opt("pricePremium") as? Number)?.toLong() ?: 0L
                val plus = (doc.opt("pricePremiumPlus") as? Number)?.toLong() ?: 0L
                paymentConfig = PaymentConfig(prem, plus)
            } catch (_: Throwable) {
                paymentConfigLoadStarted = false
            }
        }
    }

    fun submitPayClaim(tier: String, onResult: (String?) -> Unit) {
        // With no signed-in uid, nothing is sent and onResult is never called.
        myUid ?: return
        viewModelScope.launch { app.sendi.chat.submitPayClaim(tier, onResult) }
    }

    fun isVerified(uid: String?): Boolean = uid != null && uid in verifiedUids

    fun isOfficial(uid: String?): Boolean = uid != null && uid in officialUids

    val iAmOfficial: Boolean get() = isOfficial(myUid)

    /** Display name of the Google account picked at sign-in. */
    private val pendingGoogleNameState = mutableStateOf<String?>(null)

    /** Google avatar as base64, fetched after sign-in. */
    private val pendingGooglePhotoB64State = mutableStateOf<String?>(null)

    /** Binds the application context and starts the background jobs once. */
    fun attachContext(context: Context) {
        // The application context is kept so the ViewModel does not hold an Activity past its
        // lifetime.
        appContext = context.applicationContext
        SendiApi.attach(context.applicationContext)
        if (SendiApi.hasSession) {
            sessionUid = SendiApi.uid
            sessionEmail = SendiApi.email
        }
        // Guards against a second collector, which would handle each doorbell event twice.
        if (doorbellJob == null) {
            doorbellJob = viewModelScope.launch {
                DoorbellBus.events.collect(DoorbellEventCollector(this@AppViewModel))
            }
        }
        registerConnectivityRecovery(context.applicationContext)
        ensureMessageStore()
        if (!statusOutboxLoaded) {
            // The flag is set before loading so a repeated attach does not queue a second load.
            statusOutboxLoaded = true
            loadPendingStatusPosts()
        }
        initBackupState()
        if (profileStoreLoadJob == null) {
            val ctx = context.applicationContext
            profileStoreLoadJob = viewModelScope.launch {
                profileStoreSeed = ProfileStore.loadAll(ctx)
                // Stored profiles fill in; profiles already loaded take precedence.
                if (sessionStarted && profileStoreSeed.isNotEmpty()) {
                    // If the session has not started yet, the loaded map stays in profileStoreSeed
                    // and is not merged here.
                    profiles = profileStoreSeed + profiles
                }
            }
        }
    }

    /** Called from [attachContext]: loads the message store on every call and starts its sync
     *  job only once. */
    private fun ensureMessageStore() {
        val ctx = appContext ?: return
        viewModelScope.launch { MessageStore.init(ctx) }
        // Loading reruns on every attach, but the sync job starts only once.
        messageStoreJob?.let { return }
        messageStoreJob = viewModelScope.launch { startMessageStore(ctx) }
    }

    /** Show a long toast on the main thread. No-op without a context. */
    internal fun notifyUser(message: String) {
        val ctx = appContext ?: return
        // Toasts must be shown on the main thread; posting lets callers use any thread, and
        // failures are swallowed.
        Handler(Looper.getMainLooper()).post {
            runCatching { Toast.makeText(ctx, message, Toast.LENGTH_LONG).show() }
        }
    }

    fun beginColdStart(lockEnabled: Boolean) {
        // Later calls do nothing, so the gate and routing run once per ViewModel.
        if (coldStartHandled) return
        coldStartHandled = true

        // Version gate first — runs for BOTH signed-in and signed-out so the app can be hard-
        // blocked before the user does anything.
        ensureVersionGateChecked()

        // This is filled by attachContext from a stored session, so attachContext must run first
        // or a signed-in user lands on SIGNED_OUT.
        if (sessionUid == null) {
            phase = AuthPhase.SIGNED_OUT
            return
        }

        if (lockEnabled) {
            phase = AuthPhase.LOCKED
        } else {
            viewModelScope.launch { routeAfterSignIn() }
        }
    }

    // ── Version gate ─────────────────────────────────────────────────────
    fun ensureVersionGateChecked() {
        if (versionGateChecked) return
        viewModelScope.launch {
            try {
                val doc: JSONObject = withTimeoutOrNull(10_000L) { SendiApi.fetchAppConfig() }
                    ?: return@launch
                // Set only after a config arrives, so a timeout or failed fetch leaves it false
                // and a later call fetches again.
                versionGateChecked = true
                // Accepts a JSON number or a numeric string; if the field is missing or
                // unparsable, nothing is blocked. For example, "34" parses to 34, which is above
                // 33, so the app is blocked.
                val min = (doc.opt("minVersionCode") as? Number)?.toLong()
                    ?: doc.optString("minVersionCode").toLongOrNull()
                    ?: return@launch
                // 33 is this build's version code.
                if (min > 33L) versionBlocked = true
            } catch (e: Throwable) {
                // Ignored: the app stays usable when the gate can't be read.
            }
        }
    }

    /** Convenience for the UI stacks. */
    fun push(screen: Screen) { navStack = navStack + screen }
    /**
     * The stack never drops below one screen.
     */
    fun pop()                { if (navStack.size > 1) navStack = navStack.dropLast(1) }
    fun resetNav()           { navStack = listOf(Screen.Home); homeTab = 0 }

    /**
     * Normalizes [raw] to E.164. Returns null if the input cannot be a valid phone number.
     *
     * Accepts:
     *  - Indonesian local formats: "0812...", "62812...", "812..." (with any separators)
     *  - International: "+" followed by 9–15 digits, with spaces or hyphens as separators.
     */
    fun normalizePhone(raw: String): String? {
        // Only spaces and hyphens are removed here, so a "+" number with parentheses or dots fails
        // the digit check below.
        val digits = raw.trim().replace(" ", "").replace("-", "")
        if (digits.startsWith("+")) {
            // Already E.164 — validate plausible length (9–15 digits after +)
            val body = digits.drop(1)
            return if (body.length in 9..15 && body.all { it.isDigit() }) "+$body" else null
        }
        // The non-"+" path drops every non-digit, so "(0812) 3456.7890" becomes "081234567890".
        val stripped = digits.filter { it.isDigit() }
        val e164: String = when {
            // Indonesian local: 62xxx or 0xxx — assume Indonesia country code
            stripped.startsWith("62") -> "+$stripped"
            stripped.startsWith("0")  -> "+62${stripped.drop(1)}"
            stripped.startsWith("8")  -> "+62$stripped"   // Domestic without leading 0
            else                      -> return null       // Not a recognizable phone number
        }
        // After normalization: 10–16 digits after '+', i.e. 11–17 total chars
        return if (e164.length in 11..17) e164 else null
    }

    /** Current signed-in email. */
    val myEmail: String? get() = sessionEmail

    private fun googleSignInOptions(context: Context): GoogleSignInOptions =
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .build()

    fun googleSignInClient(context: Context): GoogleSignInClient =
        GoogleSignIn.getClient(context.applicationContext, googleSignInOptions(context))

    /** Called just before launching Google account picker. */
    fun onGooglePickerLaunching() {
        authError = null
        authBusy = true
    }

    fun onGooglePickerLaunchFailed() {
        authBusy = false
        authError = "Layanan Google tidak tersedia di HP ini."
    }

    fun onGoogleSignInCancelled() {
        authBusy = false
    }

    /** Handles the Google picker result and continues sign-in with the account's idToken. */
    fun onGoogleSignInResult(data: Intent?) {
        val account = try {
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
        } catch (e: ApiException) {
            authBusy = false
            // A user cancel clears the busy state without showing an error.
            if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                authError = "Gagal masuk dengan Google. Coba lagi."
            }
            return
        } catch (e: Throwable) {
            authBusy = false
            authError = "Gagal masuk dengan Google. Coba lagi."
            return
        }
        val idToken = account?.idToken
        // The idToken is what sign-in continues with, so a missing or blank token counts as
        // failure.
        if (account == null || idToken.isNullOrBlank()) {
            authBusy = false
            authError = "Gagal masuk dengan Google. Coba lagi."
            return
        }
        pendingGoogleName = account.displayName ?: ""
        prepareGooglePhoto(account.photoUrl?.toString())
        val ctx = appContext
        viewModelScope.launch { OnGoogleSignInResult(ctx, idToken, account, this@AppViewModel)() }
    }

    /** Fetches the Google avatar, if the account has one, into [pendingGooglePhotoB64]. */
    private fun prepareGooglePhoto(photoUrl: String?) {
        // Cleared first so an avatar from an earlier attempt is not reused for an account without
        // a photo.
        pendingGooglePhotoB64 = null
        if (photoUrl.isNullOrBlank()) return
        viewModelScope.launch {
            pendingGooglePhotoB64 = fetchGooglePhotoB64(photoUrl)
        }
    }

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
    private fun recordPersistenceOwner(uid: String): Boolean {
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
        // recordPersistenceOwner always returns false, so routing always continues past
        // this check.
        if (recordPersistenceOwner(uid)) return
        // Wait for the local profile store so its seed can serve as a fallback.
        try { profileStoreLoadJob?.join() } catch (_: Throwable) {}
        val store = profileStoreSeed[uid]
        // A failure or a load longer than 10 s gives null, which falls back to the stored profile.
        val card = try { withTimeoutOrNull(10000) { UserCardLoader(uid)() } } catch (_: Throwable) { null }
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
        viewModelScope.launch { noteSyncWedgeEpisode(ctx) }
    }

    /** Forgets the recorded sync wedge episodes. */
    private fun clearSyncWedgeEpisodes() {
        val ctx = appContext ?: return
        viewModelScope.launch { SyncHealth.clearEpisodes(ctx) }
    }

    /** Clears the sync repair error. */
    fun dismissSyncRepairError() { syncRepairError = null }

    fun repairSync(automatic: Boolean) {
        val ctx = appContext ?: return
        // syncRepairBusy guards against overlapping repairs. It is left true when the process is
        // relaunched, because the process is about to die.
        if (syncRepairBusy || sessionUid == null) return
        syncRepairBusy = true
        syncRepairError = null
        syncRepairJob = viewModelScope.launch {
            var repaired = false
            var unrepairable = false
            try {
                // The session is stopped before the stores are cleared so nothing writes to them
                // mid-repair. Any throw leaves repaired false and falls through to the failure
                // branch.
                stopSession()
                ProfileStore.clearAll(ctx)
                ImageCache.clearAll(ctx)
                val integrity = MessageStore.integrityRepair(ctx)
                // 1 means the local message store could not be repaired in place.
                if (integrity == MessageStore.INTEGRITY_CORRUPT) unrepairable = true
                SyncHealth.clearEpisodes(ctx)
                repaired = true
            } catch (e: Throwable) {
            }
            if (unrepairable) {
                syncRepairBusy = false
                syncRepairError = "Gudang pesan di HP ini rusak dan tidak bisa diperbaiki di tempat. Riwayat chat bisa dipulihkan dari cadangan Google Drive (Pengaturan \u2192 Pencadangan)."
                try {
                    startSession()
                } catch (e: Throwable) {
                }
            } else if (repaired) {
                notifyUser(
                    if (automatic) "Sinkronisasi diperbaiki otomatis \u2014 aplikasi dimulai ulang."
                    else "Sinkronisasi diperbaiki \u2014 aplikasi dimulai ulang."
                )
                // If relaunching fails, the process keeps running, so the session and directory
                // must be restarted here.
                if (!relaunchProcess(ctx)) {
                    syncRepairBusy = false
                    try {
                        startSession()
                        refreshDirectoryLight()
                    } catch (e: Throwable) {
                    }
                }
            } else {
                syncRepairBusy = false
                syncRepairError = "Perbaikan gagal. Coba lagi nanti."
                try {
                    startSession()
                } catch (e: Throwable) {
                }
            }
        }
    }

    /** Restarts the launcher activity in a fresh task and kills this process shortly after. */
    fun relaunchProcess(ctx: Context): Boolean {
        return try {
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return false
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
            // drops the existing task so the app starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(intent)
            Handler(Looper.getMainLooper())
                .postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 300L)
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun initBackupState() {
        val ctx = appContext ?: return
        if (backupStateLoaded) return
        // This is set before reading prefs, so the state loads at most once per ViewModel. A null
        // appContext leaves it unloaded for a later retry.
        backupStateLoaded = true
        backupLockEnabled = BackupPrefs.lockEnabled(ctx)
        backupAutoEnabled = BackupPrefs.autoEnabled(ctx)
        backupLastStatus = BackupPrefs.statusLine(ctx)
        backupEmail = DriveBackup.connectedEmail(ctx)
    }

    fun onGoogleConnected(data: Intent) {
        viewModelScope.launch { OnGoogleConnected(data, this@AppViewModel)() }
    }

    fun disconnectGoogle() {
        val ctx = appContext ?: return
        viewModelScope.launch { disconnectGoogle(ctx, this@AppViewModel) }
    }

    fun refreshBackupInfo() {
        val ctx = appContext ?: return
        if (backupEmail == null) {
            backupInfo = null
            return
        }
        viewModelScope.launch {
            try {
                backupInfo = DriveBackup.fetchInfo(ctx)
                backupLastStatus = BackupPrefs.statusLine(ctx)
            } catch (e: DriveBackup.ConsentNeededException) {
                backupPendingAction = "refresh"
                backupConsentIntent = e.intent
            } catch (e: Throwable) {
                backupInfo = null
            }
        }
    }

    /** Resumes whatever action was waiting for the Google consent screen. */
    fun onBackupConsentResult() {
        val action = backupPendingAction
        // Both fields are cleared before dispatching, so a new consent request raised by the
        // resumed action is not wiped. A null or unknown action falls back to a refresh.
        backupConsentIntent = null
        backupPendingAction = null
        when (action) {
            "backup" -> backupNow()
            "restore" -> restoreBackup()
            else -> refreshBackupInfo()
        }
    }

    fun dismissBackupError() {
        backupError = null
    }

    fun refreshLocalBackupCount() {
        val ctx = appContext ?: return
        viewModelScope.launch {
            backupLocalMessages = MessageStore.countMessages(ctx)
        }
    }

    fun dismissBackupPassword() {
        backupNeedsPassword = false
    }

    /**
     * When the lock is on, an explicit password is verified and its derived key is cached in
     * backupSessionKey, so later calls without a password reuse it. With no password, the cached
     * or stored key is used, and if neither exists the password prompt is raised instead of
     * uploading. When the lock is off, key stays null.
     */
    fun backupNow(password: String? = null) {
        val ctx = appContext ?: return
        if (backupBusy || restoreBusy) return
        if (backupEmail == null) {
            backupError = "Hubungkan akun Google dulu."
            return
        }
        var key: ByteArray? = null
        if (BackupPrefs.lockEnabled(ctx)) {
            key = if (password != null) {
                if (!BackupCrypto.verifyPassword(ctx, password)) {
                    backupError = "Kata sandi cadangan salah."
                    return
                }
                BackupCrypto.keyForPassword(ctx, password).also { backupSessionKey = it }
            } else {
                backupSessionKey ?: BackupCrypto.storedKey(ctx)
            }
            if (key == null) {
                backupNeedsPassword = true
                return
            }
        }
        backupNeedsPassword = false
        backupError = null
        // backupBusy is set before launching, so a second call returns early. The finally clears
        // it on every outcome, including a consent request.
        backupBusy = true
        backupProgress = 0f
        backupStageText = "Menyiapkan\u2026"
        backupJob = viewModelScope.launch {
            try {
                BackupNowAction(ctx, key, this@AppViewModel).execute()
            } finally {
                backupJob = null
            }
        }
    }

    /** Starts a backup and signs out once it has completed, polling its state. */
    fun backupThenSignOut() {
        val ctx = appContext ?: return
        if (signOutBackupBusy || backupBusy || restoreBusy) return
        signOutBackupError = null
        signOutBackupBusy = true
        val startedAt = System.currentTimeMillis()
        backupNow()
        signOutBackupJob = viewModelScope.launch {
            try {
                while (true) {
                    if (backupNeedsPassword) {
                        dismissBackupPassword()
                        signOutBackupError = "Cadanganmu terkunci kata sandi. Buka Pengaturan \u2192 Pencadangan untuk mencadangkan dengan kata sandi, atau pilih Keluar Sekarang."
                        return@launch
                    }
                    if (backupError != null) {
                        signOutBackupError = backupError
                        dismissBackupError()
                        return@launch
                    }
                    if (backupConsentIntent == null && !backupBusy) {
                        if (lastBackupCompletedAt >= startedAt) {
                            signOut(ctx)
                            return@launch
                        }
                        if (System.currentTimeMillis() - startedAt > 300_000L) {
                            signOutBackupError = "Cadangan terlalu lama. Periksa koneksi lalu coba lagi, atau pilih Keluar Sekarang."
                            return@launch
                        }
                    }
                    delay(250L)
                }
            } finally {
                signOutBackupBusy = false
                signOutBackupJob = null
            }
        }
    }

    fun cancelBackupThenSignOut() {
        // This cancels only the polling loop. A backup already started by backupNow() keeps
        // running.
        signOutBackupJob?.cancel()
        signOutBackupJob = null
        signOutBackupBusy = false
        signOutBackupError = null
    }

    fun dismissSignOutBackupError() {
        signOutBackupError = null
    }

    // ---- Kunci backup end-to-end ----
    // Kunci cadangan untuk sesi ini, diingat sementara di memori.
    private var backupSessionKey: ByteArray? = null

    /** Aktifkan kunci end-to-end cadangan dengan [password]. */
    fun enableBackupLock(password: String) {
        val ctx = appContext ?: return
        if (password.length < 6) {
            backupError = "Kata sandi minimal 6 karakter."
            return
        }
        viewModelScope.launch {
            try {
                backupSessionKey = withContext(Dispatchers.IO) { ChangeBackupLockAction(ctx, password).execute() }
                // The enabled state is read back from BackupPrefs instead of assumed, so a key
                // derivation that did not persist the lock shows an error.
                backupLockEnabled = BackupPrefs.lockEnabled(ctx)
                if (backupLockEnabled) {
                    notifyUser("Kunci end-to-end aktif. Cadangan berikutnya terenkripsi.")
                } else {
                    backupError = "Gagal mengaktifkan kunci."
                }
            } catch (_: Throwable) {
                backupError = "Gagal mengaktifkan kunci."
            }
        }
    }

    /** Matikan kunci cadangan — berikutnya cadangan kembali polos. Butuh kata sandi lama. */
    fun disableBackupLock(currentPassword: String) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            // The old password is checked before the lock is removed or the in-memory key is
            // cleared.
            val ok = withContext(Dispatchers.IO) { VerifyCurrentPasswordAction(ctx, currentPassword).execute() }
            if (!ok) {
                backupError = "Kata sandi cadangan salah."
                return@launch
            }
            BackupCrypto.removeLock(ctx)
            backupSessionKey = null
            backupLockEnabled = false
            notifyUser("Kunci end-to-end dimatikan. Cadangan berikutnya tidak terenkripsi.")
        }
    }

    /** Ganti kata sandi cadangan. Backup berikutnya menyandi ulang dengan password baru. */
    fun changeBackupLock(currentPassword: String, newPassword: String) {
        val ctx = appContext ?: return
        // The length is rejected before the current password is verified.
        if (newPassword.length < 6) {
            backupError = "Kata sandi baru minimal 6 karakter."
            return
        }
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { VerifyCurrentPasswordAction(ctx, currentPassword).execute() }
            if (!ok) {
                backupError = "Kata sandi cadangan salah."
                return@launch
            }
            try {
                backupSessionKey =
                    withContext(Dispatchers.IO) { ChangeBackupLockAction(ctx, newPassword).execute() }
                notifyUser("Kata sandi cadangan diganti. Cadangan berikutnya memakai kata sandi baru.")
            } catch (_: Throwable) {
                backupError = "Gagal mengganti kata sandi."
            }
        }
    }

    fun setBackupAuto(enabled: Boolean) {
        val ctx = appContext ?: return
        BackupPrefs.setAutoEnabled(ctx, enabled)
        backupAutoEnabled = enabled
        BackupScheduler.apply(ctx, enabled)
    }

    internal fun maybeCheckRestoreOffer() {
        val ctx = appContext ?: return
        if (restoreOfferChecked || restoreOffer != null) return
        if (sessionUid == null) return
        if (DriveBackup.connectedEmail(ctx) == null) return // belum connect Drive
        // This is set only after every precondition passes, so an early call made before sign-in
        // or before Drive is connected can retry later. It is set before launch, so a second call
        // cannot start another check.
        restoreOfferChecked = true
        viewModelScope.launch { maybeCheckRestoreOffer(ctx) }
    }

    fun dismissRestoreOffer() {
        val ctx = appContext
        val info = restoreOffer
        if (ctx != null && info != null) {
            // This stores which backup was dismissed, keyed by its modified time.
            BackupPrefs.setDismissedBackupModified(ctx, info.modifiedAtMillis)
        }
        restoreOffer = null
    }

    /** Tutup error tawaran restore. */
    fun dismissRestoreError() {
        restoreError = null
    }

    /** Tutup prompt kata sandi. */
    fun dismissRestorePassword() {
        restoreNeedsPassword = false
    }

    /**
     * Pulihkan dari Drive. [password] dipakai bila cadangan berkunci.
     */
    fun restoreBackup(password: String? = null) {
        val ctx = appContext ?: return
        // No restore starts while a restore or a backup is running.
        if (restoreBusy || backupBusy) return
        // An explicitly loaded backupInfo wins over the offered backup.
        val info = backupInfo ?: restoreOffer
        if (info == null) {
            restoreError = "Tidak ada cadangan yang ditemukan."
            return
        }
        restoreError = null
        restoreBusy = true
        restoreProgress = 0f
        restoreStageText = "Menyiapkan…"
        restoreJob = viewModelScope.launch { runRestoreBackup(ctx, info, password ?: "") }
    }

    // ---- Auto-generate PIN ----

    private fun randomPinCandidate(): String {
        val a = pinAlphabet
        val sb = StringBuilder(8)
        // The result is always 8 characters long. pinAlphabet and secureRandom must be initialized
        // first.
        repeat(8) { sb.append(a[secureRandom.nextInt(a.length)]) }
        return sb.toString()
    }

    /**
     * Heuristik PIN "cantik": semua karakter sama, dua karakter berselang-seling,
     * atau runtun naik/turun ≥6 menurut urutan pinAlphabet.
     */
    fun isPrettyPin(pin: String): Boolean {
        if (pin.length < 2) return false
        // Semua sama
        if (pin.all { it == pin[0] }) return true
        // Dua karakter berselang-seling (hanya panjang genap).
        if (pin.length % 2 == 0) {
            val a = pin[0]; val b = pin[1]
            if (a != b && pin.indices.all { pin[it] == if (it % 2 == 0) a else b }) return true
        }
        // Hitung runtun naik/turun menurut urutan pinAlphabet; ≥6 berturut-turut dianggap cantik.
        var asc = 1
        var desc = 1
        for (i in 1 until pin.length) {
            // Positions come from pinAlphabet, so a character missing from it returns false here,
            // even after a run had started.
            val p = pinAlphabet.indexOf(pin[i - 1])
            val c = pinAlphabet.indexOf(pin[i])
            if (p < 0 || c < 0) return false
            // Each counter holds the length of the current run that ends at i. Indices 3,4,5,6,7,8
            // reach asc = 6 and count as pretty; any break resets the counter to 1.
            asc = if (c == p + 1) asc + 1 else 1
            desc = if (c == p - 1) desc + 1 else 1
            if (asc >= 6 || desc >= 6) return true
        }
        return false
    }

    /** Validasi format PIN: 3-8 karakter, semuanya dari pinAlphabet. */
    fun isValidPinFormat(pin: String): Boolean {
        return pin.length in 3..8 && pin.all { it in pinAlphabet }
    }

    // ---- PIN ---------------------------------------------------------

    fun changeCustomPin(rawPin: String, onResult: (String?) -> Unit) {
        // Without a signed-in uid this returns without calling onResult.
        if (myUid == null) return
        // Normalizes before validation, e.g. " ab-12c " becomes "AB12C".
        val pin = rawPin.trim().uppercase()
            .filter { it.isLetterOrDigit() }
        if (!isValidPinFormat(pin)) {
            onResult("PIN harus 3–8 karakter: huruf besar dan angka (tanpa 0, O, 1, dan I).")
            return
        }
        if (pin in effectiveReservedWords()) {
            onResult("PIN itu tidak tersedia. Coba kombinasi lain.")
            return
        }
        // Rejects an unchanged PIN locally, before any network call.
        if (pin == myProfile?.pin) {
            onResult("Itu PIN Sendi kamu saat ini.")
            return
        }
        viewModelScope.launch {
            try {
                // Check again against the freshly loaded reserved-word list.
                loadWordsConfigIfNeeded()
                // The reserved list may change once loaded, so the earlier check alone is not
                // final.
                if (pin in effectiveReservedWords()) {
                    onResult("PIN itu tidak tersedia. Coba kombinasi lain."); return@launch
                }
                SendiApi.claimPin(pin)
                refreshMyProfileNow() // pull the updated card with the new PIN
                onResult(null)
            } catch (e: RestException) {
                onResult(e.message ?: "PIN itu tidak tersedia. Coba kombinasi lain.")
            } catch (e: Exception) {
                onResult("Gagal mengganti PIN. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    private fun ensurePinMigrated(profile: UserProfile) { }

    // Starts a one-time trim when `contacts` holds UIDs missing from `contactBook`.
    private fun ensureContactsTrimmed(profile: UserProfile) {
        if (myUid == null) return
        if (contactsTrimStarted) return
        val book = profile.contactBook.map { it.uid }.toSet()
        if (profile.contacts.all { it in book }) return
        // Set before launching, so profile updates arriving while the trim is in flight do not
        // start a second write.
        contactsTrimStarted = true
        viewModelScope.launch {
            mutateMyCard(mapOf("contacts" to profile.contacts.filter { it in book }))
        }
    }

    // ---- Onboarding ---------------------------------------------------

    fun completeOnboarding(displayName: String, phoneRaw: String, photoB64: String?, onError: (String?) -> Unit) {
        val uid = myUid ?: return
        if (displayName.isBlank()) { onError("Nama tidak boleh kosong."); return }
        val phone = normalizePhone(phoneRaw)
        if (phone == null) {
            // Blank input gets its own message, separate from a malformed number.
            onError(if (phoneRaw.isBlank()) "Nomor HP wajib diisi untuk menyelesaikan pendaftaran." else "Nomor HP tidak valid. Gunakan format 08… atau +62…"); return
        }
        authBusy = true
        viewModelScope.launch { completeOnboardingFlow(displayName, phone, uid, photoB64, onError) }
    }

    // Assigns a dotted key path into the snapshot, walking intermediate
    // objects and creating new ones (empty {}, never null) if absent. A null
    // value writes a literal JSON null at the leaf.
    internal fun JSONObject.setPath(path: String, value: Any?) {
        val parts = path.split(".")
        var node = this
        for (i in 0 until parts.size - 1) {
            // optJSONObject also yields null for a non-object value, so an existing string or
            // number at an intermediate key is replaced by a new {}.
            node = node.optJSONObject(parts[i]) ?: JSONObject().also { node.put(parts[i], it) }
        }
        // org.json drops the key when put is given a plain null; JSONObject.NULL keeps it as an
        // explicit null.
        node.put(parts.last(), if (value == null) JSONObject.NULL else jsonValue(value))
    }

    // mutateMyCard: patch field paths onto the cached user snapshot and
    // PUT the full document back. Fetches it once if the cache is empty.
    // Returns whether the PUT was issued.
    // Card writes run one at a time, each from the copy the last one left (a write begun from an
    // older copy would put back what the other changed).
    private val cardWriteLock = Mutex()
    internal suspend fun mutateMyCard(fields: Map<String, Any?>): Boolean = cardWriteLock.withLock {
        val uid = myUid ?: return false
        val snap = myCardRaw ?: (SendiApi.getUser(uid)) ?: return false
        // Copy the cached snapshot so a failed PUT leaves myCardRaw untouched; the cache is
        // replaced only after putUser returns.
        val data = JSONObject(snap.toString())
        for ((path, value) in fields) data.setPath(path, value)
        SendiApi.putUser(uid, data)
        myCardRaw = data
        val new = data.toUserProfile(uid)
        evictOldAvatarIfChanged(myProfile, new)
        myProfile = new
        profiles = profiles + (uid to new)
        persistProfile(new)
        return true
    }
    internal suspend fun mutateMyCard(transform: (JSONObject) -> Unit): Boolean = cardWriteLock.withLock {
        // Variant that lets the caller edit the copied document directly
        // before the same whole-document write.
        val uid = myUid ?: return false
        val snap = myCardRaw ?: (SendiApi.getUser(uid)) ?: return false
        val data = JSONObject(snap.toString())
        transform(data)
        SendiApi.putUser(uid, data)
        myCardRaw = data
        val new = data.toUserProfile(uid)
        evictOldAvatarIfChanged(myProfile, new)
        myProfile = new
        profiles = profiles + (uid to new)
        persistProfile(new)
        return true
    }

    // mutateChat: same read-cached-snapshot -> patch -> whole-doc PUT
    // pattern for a chat document.
    private suspend fun mutateChat(chatId: String, fields: Map<String, Any?>): Boolean {
        val snap = chatRawCache[chatId] ?: (SendiApi.getChat(chatId)) ?: return false
        // Same copy-then-cache order as mutateMyCard: chatRawCache changes only after putChat
        // succeeds.
        val data = JSONObject(snap.toString())
        for ((path, value) in fields) data.setPath(path, value)
        SendiApi.putChat(chatId, data)
        chatRawCache[chatId] = data
        val updated = data.toChatItem(chatId)
        // Replaces only a chat already in the list; a chat not present is not added.
        chats = chats.map { if (it.id == chatId) updated else it }
        if (roomChat?.id == chatId) roomChat = updated
        return true
    }

    private suspend fun mutateChat(chatId: String, transform: (JSONObject) -> Unit): Boolean {
        val current = chatRawCache[chatId] ?: SendiApi.getChat(chatId) ?: return false
        // Edits a deep copy, so a throwing transform or putChat leaves the cached object
        // untouched.
        val next = JSONObject(current.toString())
        transform(next)
        SendiApi.putChat(chatId, next)
        // The cache changes only after putChat returns, so it never holds an unsaved edit.
        chatRawCache[chatId] = next
        val item = next.toChatItem(chatId)
        chats = chats.map { if (it.id == chatId) item else it }
        if (roomChat?.id == chatId) roomChat = item
        return true
    }

    suspend fun refreshMyProfileNow() {
        val uid = myUid ?: return
        try {
            val card = SendiApi.getUser(uid) ?: return
            myCardRaw = card
            val profile = card.toUserProfile(uid)
            // Runs before myProfile is replaced because it needs the previous profile.
            evictOldAvatarIfChanged(myProfile, profile)
            myProfile = profile
            profiles = profiles + (uid to profile)
            persistProfile(profile)
            ensureContactsTrimmed(profile)
        } catch (_: Throwable) { }
    }

    suspend fun refreshChatsNow() {
        val uid = myUid ?: return
        try {
            val docs = SendiApi.myChats()
            for (doc in docs) {
                // Every returned doc is cached, including chats the membership filter drops.
                chatRawCache[doc.toChatItem().id] = doc
            }
            val server = docs.map { it.toChatItem() }
                .filter { uid in it.members }
                .sortedByDescending { it.lastAt }
            val serverIds = server.mapTo(HashSet()) { it.id }
            // שיחות שקיימות רק מקומית נשמרות לצד רשימת השרת
            val localOnly = chats.filter { it.id !in serverIds }
            chats = (localOnly + server).sortedByDescending { it.lastAt }
            chatsLoaded = true
            // מסמנים מסירה בשיחות עם הודעות שלא נקראו שעוד לא סומנו כנמסרו אחרי ההודעה האחרונה
            for (chat in server) {
                val lastAt = chat.lastAt
                if (chat.myUnread(uid) > 0L && lastAt != null) {
                    val delivered = chat.deliveredAt[uid]
                    // Skip when delivery is at or after the last message, e.g. deliveredAt 12:05
                    // with lastAt 12:00.
                    if (delivered != null && !delivered.before(lastAt)) continue
                    viewModelScope.launch {
                        try {
                            mutateChat(chat.id, mapOf("deliveredAt.$uid" to System.currentTimeMillis()))
                        } catch (_: Throwable) { }
                    }
                }
            }
            if (!courierSweepDone) {
                // Set before launching so later refreshes never start a second sweep, even while
                // this one runs or after it fails.
                courierSweepDone = true
                viewModelScope.launch {
                    syncInboxNow()
                    checkExpiredEnvelopes()
                }
            }
            // A set, so each member is fetched once; my own uid is excluded.
            fetchProfiles(server.flatMap { it.members }.toSet() - uid)
        } catch (_: Throwable) { }
    }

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
                sweepLocalStatusesThrottled()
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
        SendiMessagingService.storedToken(ctx)?.let { cached -> viewModelScope.launch { registerFcmTokenStored(cached) } }
        // 2) Ask the SDK for the current token, store it and send it when it arrives.
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val tok = runCatching { task.result }.getOrNull() ?: return@addOnCompleteListener
                runCatching {
                    ctx.getSharedPreferences("sendi_fcm", Context.MODE_PRIVATE)
                        .edit().putString("fcm_token", tok).apply()
                }
                viewModelScope.launch { registerFcmTokenFresh(tok) }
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
            val own = runCatching { withContext(Dispatchers.IO) { ensureE2ePublicIdentity(ctx, uid) } }.getOrNull()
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
        val priv = appContext?.let { ctx -> withContext(Dispatchers.IO) { loadPrivateKey(ctx, me) } }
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

    /**
     * Boot the session for the signed-in user. Idempotent — later calls
     * return early.
     */
    internal fun startSession(seedProfile: UserProfile? = null) {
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
            delay(5000)
            maybeRecoverStrandedSends()
        }

        loadLocalStatuses(uid)
        appContext?.let { ctx ->
            viewModelScope.launch {
                drainLegacyOutbox(ctx)
            }
            viewModelScope.launch {
                migrateImageCacheIfNeeded(ctx)
                applyGalleryVisibilityFromPrefs(ctx)
            }
        }
        maybeCheckRestoreOffer()
    }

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
                nowTick = System.currentTimeMillis()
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
                loadLocalStatusesFromStore(ctx, uid)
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
                purgeLocalStatus(ctx, statusId)
            } catch (t: Throwable) {}
        }
    }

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
            try { sweepLocalStatuses(ctx, this@AppViewModel) } catch (t: Throwable) {}
        }
    }

    internal fun persistOwnStatusRecord(item: StatusItem) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            persistOwnStatusRecord(ctx, item)
        }
    }

    private fun cleanupMyExpiredStatuses() {
        val ctx = appContext ?: return
        viewModelScope.launch {
            try { sweepLocalStatuses(ctx, this@AppViewModel) } catch (t: Throwable) {}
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

    internal fun applyProfile(profile: UserProfile) {
        // Called before the map is replaced so the previous profile is still available for
        // comparison.
        evictOldAvatarIfChanged(profiles[profile.uid], profile)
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
            try { ProfileStore.save(ctx, profile.uid, serialized) } catch (_: Throwable) {}
        }
    }

    // --- loads -----------------------------------------------------------------

    private fun loadStoredSessionScalars(uid: String) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            try {
                applyStoredSessionScalars(ctx, uid)
            } catch (_: Throwable) {}
        }
    }
  /**
   * Debounced: each call cancels the pending write, so a burst of marker updates becomes one save
   * 400 ms after the last call.
   */
  internal fun persistSessionScalars() {
    val ctx = appContext ?: return
    val myUid = myUid ?: return
    sessionPersistJob?.cancel()
    sessionPersistJob = viewModelScope.launch {
      delay(400)
      // If the signed-in uid changed during the delay, skip the write so one session's data is
      // never saved under another uid.
      if (myUid != this@AppViewModel.myUid) return@launch
      ProfileStore.saveSession(ctx, myUid, ProfileStore.SessionData(
        verifiedUids,
        iAmPremium,
        HashMap(viewedStatusAt),
        officialUids,
      ))
    }
  }

  /** Pencarian di layar yang masih diminta user terakhir; cegah hasil lama menimpa yang baru. */
  private var activeSearchQuery: String? = null

  fun fetchProfiles(uids: Set<String>) {
    fetchVerified(uids)
    fetchOfficial(uids)
    val now = System.currentTimeMillis()
    // Profil yang sudah dimuat di-refresh tiap 3 menit; yang belum ada dicoba lagi tiap 30 detik.
    val wanted = uids.filter { uid ->
      val last = profileFetchAt[uid] ?: 0L
      if (profiles.containsKey(uid)) now - last > 180_000L
      else last == 0L || now - last > 30_000L
    }
    if (wanted.isEmpty()) return
    // Stamped before the request, so overlapping calls do not fetch the same uid twice. A failed
    // fetch keeps the stamp; a missing profile is retried after 30 s and a loaded one after 180 s.
    for (uid in wanted) profileFetchAt[uid] = now
    viewModelScope.launch {
      for (uid in wanted) {
        val json = try {
          SendiApi.getUser(uid)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          null
        } ?: continue
        val profile = json.toUserProfile(uid)
        profiles = profiles + (uid to profile)
      }
    }
  }

  fun fetchVerified(uids: Set<String>) {
    fetchMarkers(uids)
  }

  private fun fetchMarkers(uids: Set<String>) {
    val now = System.currentTimeMillis()
    val wanted = uids.filter { uid ->
      val last = verifiedFetchAt[uid] ?: 0L
      last == 0L || now - last > 180_000L
    }
    if (wanted.isEmpty()) return
    // Both stamps are set before the launch, so fetchVerified and fetchOfficial in the same
    // fetchProfiles call reach the network only once; the second call finds nothing due.
    for (uid in wanted) {
      verifiedFetchAt[uid] = now
      officialFetchAt[uid] = now
    }
    viewModelScope.launch {
      for (uid in wanted) {
        val json = try {
          SendiApi.getUser(uid)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          null
        } ?: continue
        verifiedUids = if (json.optBoolean("verified")) verifiedUids + uid else verifiedUids - uid
        officialUids = if (json.optBoolean("official")) officialUids + uid else officialUids - uid
        // Premium is read from the same response only for the signed-in user.
        if (uid == myUid) iAmPremium = json.optBoolean("premium")
      }
      persistSessionScalars()
    }
  }

  fun fetchOfficial(uids: Set<String>) {
    fetchMarkers(uids)
  }

  fun refreshMyPremium() {
    val uid = myUid ?: return
    // Clearing both stamps bypasses the 3-minute TTL, so the markers are fetched now.
    verifiedFetchAt.remove(uid)
    officialFetchAt.remove(uid)
    fetchMarkers(setOf(uid))
  }

  fun pinWindowForTier(tier: String?): IntRange =
    if (tier == "premium_plus") IntRange(3, 5) else IntRange(6, 8)

  private fun registerRoomProfile(uid: String) {
    roomProfileUid = uid
    // Clearing the stamp forces a fresh fetch even inside the TTL.
    profileFetchAt.remove(uid)
    fetchProfiles(setOf(uid))
  }

  fun setPresence(online: Boolean) {
    if (myUid == null) return
    if (myProfile == null) return
    viewModelScope.launch {
      try {
        mutateMyCard(mapOf("online" to online, "lastSeen" to System.currentTimeMillis()))
      } catch (_: Throwable) {
      }
    }
  }

  fun searchUsers(query: String) {
    val q = query.trim()
    // This is set before any result arrives; every later check drops results from a query the user
    // has since replaced.
    activeSearchQuery = q
    searchJob?.cancel()
    if (q.length < 2) {
      searchResults = emptyList()
      searching = false
      return
    }
    searching = true
    searchJob = viewModelScope.launch {
      var failureMessage: String? = null
      try {
        val fetched = withTimeoutOrNull(SEARCH_TIMEOUT_MS) {
          runUserSearch(q)
        }
        if (activeSearchQuery == q) {
          if (fetched == null) {
            searchResults = emptyList()
            failureMessage = "Pencarian tidak selesai — periksa koneksi lalu coba lagi."
          } else {
            val blocked = myProfile?.blocked ?: emptyList()
            // Removes yourself, blocked users and duplicate uids.
            searchResults = fetched.filter { it.uid != myUid && it.uid !in blocked }.distinctBy { it.uid }
          }
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (activeSearchQuery == q) {
          searchResults = emptyList()
          failureMessage = "Pencarian gagal — periksa koneksi lalu coba lagi."
        }
      } finally {
        if (activeSearchQuery == q) searching = false
      }
      val msg = failureMessage
      if (msg != null && activeSearchQuery == q) notifyUser(msg)
    }
  }

  /**
   * Pencarian hanya lewat PIN: cari uid pemilik PIN, lalu muat profilnya
   * dan pastikan PIN-nya memang cocok.
   */
  internal suspend fun runUserSearch(q: String): List<UserProfile> {
    val results = ArrayList<UserProfile>()
    // Example: "ab-12 3" becomes "AB123"; only 3 to 13 characters trigger a PIN lookup.
    val needle = q.uppercase().filter { it.isLetterOrDigit() }
    val pinHit = if (needle.length in 3..13) SendiApi.getPin(needle)?.optString("uid")?.takeIf { it.isNotBlank() } else null
    // Profil dimuat ulang agar PIN-nya bisa dicocokkan dengan yang dicari.
    pinHit?.let { uid ->
      val parsed = SendiApi.getUser(uid)?.let { it.toUserProfile(uid) }
      if (parsed != null && parsed.pin == needle) results.add(parsed)
    }
    return results
  }

  fun clearSearch() {
    // Running searches only use queries of 2+ characters, so none can match this value and their
    // late results are dropped.
    activeSearchQuery = ""
    searchJob?.cancel()
    searchResults = emptyList()
    searching = false
  }

  fun nameFor(profile: UserProfile?): String {
    if (profile == null) return "Memuat…"
    // Nama yang disimpan di buku kontak sendiri didahulukan, lalu label tampilan profil.
    savedNameFor(profile.uid)?.let { return it }
    return profile.displayLabel
  }

  fun savedNameFor(uid: String): String? =
    myProfile?.contactBook?.firstOrNull { it.uid == uid }?.savedName?.takeIf { it.isNotBlank() }

    // ===== Buku kontak internal =====

    fun contactEntryFor(uid: String): ContactEntry? =
        myProfile?.contactBook?.firstOrNull { it.uid == uid }

    private fun bookMapsOf(book: List<ContactEntry>): List<Map<String, Any?>> =
        book.map {
            mapOf(
                "uid" to it.uid, "pin" to it.pin,
                "savedName" to it.savedName, "addedAt" to (it.addedAt ?: Date())
            )
        }

    private fun bookJsonOf(book: List<ContactEntry>): JSONArray {
        val arr = JSONArray()
        // addedAt is stored as epoch milliseconds, and a missing value becomes the current time.
        book.forEach { arr.put(JSONObject()
            .put("uid", it.uid).put("pin", it.pin)
            .put("savedName", it.savedName).put("addedAt", (it.addedAt ?: Date()).time)) }
        return arr
    }

    internal fun writeBookEntries(
        book: List<ContactEntry>, unionUid: String? = null, removeUid: String? = null,
        onDone: (Boolean) -> Unit = {}
    ) {
        // Without a uid, the callback gets false at once and nothing is written.
        myUid ?: return onDone(false)
        viewModelScope.launch {
            val ok = try {
                mutateMyCard { card ->
                    card.put("contactBook", bookJsonOf(book))
                    // daftar contacts ikut disinkronkan dengan buku kontak:
                    val sync = (myProfile?.contacts ?: emptyList()).toMutableList()
                    // The uid is added only if absent, while removal drops every copy.
                    if (unionUid != null && unionUid !in sync) sync.add(unionUid)
                    if (removeUid != null) sync.removeAll { it == removeUid }
                    val arr = JSONArray(); sync.forEach { arr.put(it) }
                    card.put("contacts", arr)
                }
            } catch (e: Throwable) { false }
            onDone(ok)
        }
    }

    fun upsertContact(
        contactUid: String, pin: String, savedName: String, onDone: () -> Unit = {}
    ) {
        val name = savedName.trim().take(MAX_NAME_CHARS)
        if (name.isBlank()) { notifyUser("Nama kontak tidak boleh kosong."); return }
        val prev = contactEntryFor(contactUid)
        // pin kosong: pakai pin entri lama bila ada, selain itu tetap kosong.
        val entry = ContactEntry(
            uid = contactUid,
            pin = pin.ifBlank { prev?.pin ?: "" },
            savedName = name, addedAt = prev?.addedAt ?: Date()
        )
        val liveBook = myProfile?.contactBook ?: emptyList()
        // Drops any existing entry for this uid and appends the new one, so the book holds one
        // entry per uid and an edited contact moves to the end.
        val book = liveBook.filter { it.uid != contactUid } + entry
        writeBookEntries(book, unionUid = contactUid) { ok ->
            if (ok) onDone() else notifyUser("Kontak gagal disimpan. Periksa koneksi lalu coba lagi.")
        }
    }

    fun removeContact(contactUid: String) {
        val liveBook = myProfile?.contactBook ?: emptyList()
        val book = liveBook.filter { it.uid != contactUid }
        writeBookEntries(book, removeUid = contactUid) { ok ->
            if (!ok) notifyUser("Kontak gagal dihapus. Periksa koneksi lalu coba lagi.")
        }
    }

    /**
     * Status undangan satu entri buku kontak. Uid yang sudah
     * terhubung (relPartners/official) → ACCEPTED; filter outgoing invite per uid
     * (bukan seluruh daftar keluar). Entri tanpa uid → UNRESOLVED.
     */
    fun bookEntryState(entry: ContactEntry): BookEntryState {
        if (entry.uid.isBlank()) return BookEntryState.UNRESOLVED
        // When iAmOfficial is true, every entry with a non-blank uid is ACCEPTED.
        if (entry.uid in relPartners || iAmOfficial) return BookEntryState.ACCEPTED
        val mine = outgoingInvites.filter { it.toUid == entry.uid }
        return when {
            // Pending outranks rejected when the same uid has invites in both states.
            mine.any { it.status == "pending" } -> BookEntryState.PENDING
            mine.any { it.status == "rejected" } -> BookEntryState.REJECTED
            else -> BookEntryState.NOT_INVITED
        }
    }

    /**
     * Entri buku kontak yang bisa dipilih sebagai tujuan pesan: resolved & bukan
     * diblokir, DAN benar-benar terhubung (partner relasi aktif / official).
     */
    fun acceptedBookEntries(): List<ContactEntry> {
        val blocked = myProfile?.blocked ?: emptyList()
        // distinctBy keeps the first entry for each uid.
        return (myProfile?.contactBook ?: emptyList())
            .filter { it.uid.isNotBlank() && it.uid !in blocked &&
                (it.uid in relPartners || iAmOfficial) }
            .distinctBy { it.uid }
    }

    /**
     * Resolve PIN → profil: hasil pertama dari pencarian pengguna. Query
     * dibungkus timeout; timeout atau galat menghasilkan null.
     */
    internal suspend fun resolvePinProfile(pin: String): UserProfile? = try {
        // A timeout yields null and so does an empty result; cancellation is rethrown instead of
        // being turned into null.
        withTimeoutOrNull(SEARCH_TIMEOUT_MS) { runUserSearch(pin) }?.firstOrNull()
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { null }

    /**
     * Tambah kontak baru dengan nama + PIN. Kontak disimpan
     * dulu tanpa uid, lalu PIN di-resolve di latar.
     */
    fun addContactByPin(rawName: String, rawPin: String) {
        val uid = myUid ?: return
        val name = rawName.trim().take(MAX_NAME_CHARS)
        // For example, " ab-12 " becomes "AB12", and the 3–8 length check applies to that filtered
        // result.
        val pin = rawPin.trim().uppercase().filter { it.isLetterOrDigit() }
        if (name.isBlank()) { notifyUser("Nama kontak tidak boleh kosong."); return }
        if (pin.length !in 3..8) { notifyUser("PIN Sendi terdiri dari 3–8 karakter."); return }
        // This check is skipped when my own pin is blank.
        if (!myProfile?.pin.isNullOrBlank() && pin.equals(myProfile?.pin, ignoreCase = true)) {
            notifyUser("Ini PIN kamu sendiri."); return
        }
        val book = myProfile?.contactBook ?: emptyList()
        // Entries with a blank pin are never treated as duplicates.
        if (book.any { !it.pin.isNullOrBlank() && it.pin.equals(pin, ignoreCase = true) }) {
            notifyUser("PIN ini sudah ada di kontakmu."); return
        }

        // The uid is left empty, so bookEntryState reports UNRESOLVED until AddContactByPinAction fills
        // it in.
        val entry = ContactEntry("", pin, name, Date())
        writeBookEntries(book + entry) { ok ->
            if (!ok) { notifyUser("Kontak gagal disimpan. Periksa koneksi lalu coba lagi."); return@writeBookEntries }
            // Resolution starts only after the entry has been written, so a failed save never
            // triggers a lookup.
            viewModelScope.launch { AddContactByPinAction(this@AppViewModel, pin, uid, entry).execute() }
        }
    }

    /** uid partner rel yang sudah (sedang) dicerminkan ke `contacts`. */
    private val relContactsSynced = mutableSetOf<String>()

    /** Upgrade entri 'belum terhubung' (uid kosong) ke entri terikat uid lewat PIN.
     *  Kalau uid-nya sudah ada di buku, entri kosong ber-PIN sama cukup dibuang. */
    internal fun upgradeUnresolvedEntry(
        pin: String, savedEntry: ContactEntry, profile: UserProfile, autoInvite: Boolean,
    ) {
        val current = myProfile?.contactBook.orEmpty()
        if (current.any { it.uid == profile.uid }) {
            // PINs match case-insensitively. Every blank-uid entry with this PIN is dropped, not
            // just the first.
            val cleaned = current.filter { !(it.uid.isBlank() && it.pin.equals(pin, ignoreCase = true)) }
            if (cleaned.size != current.size) writeBookEntries(cleaned)
            notifyUser("Kontak sudah tersimpan.")
            return
        }
        // The profile's own PIN is preferred; a blank one falls back to the PIN that was looked
        // up.
        val upgraded = ContactEntry(profile.uid, profile.pin.ifBlank { pin },
            savedEntry.savedName, savedEntry.addedAt ?: Date())
        // Hanya entri kosong pertama ber-PIN sama yang diganti; tak ada → ditambahkan.
        val idx = current.indexOfFirst { it.uid.isBlank() && it.pin.equals(pin, ignoreCase = true) }
        writeBookEntries(
            if (idx >= 0) current.mapIndexed { i, entry -> if (i == idx) upgraded else entry }
            else current + upgraded,
            onDone = { success ->
                // Undangan otomatis baru setelah simpan tercatat.
                if (success && autoInvite) sendInvite(profile.uid)
            },
        )
    }

    /** Tombol Periksa: lookup ulang PIN semua kontak yang belum terhubung. */
    fun recheckUnresolvedEntries() {
        // A second tap is ignored while the previous loop is still active.
        if (recheckJob?.isActive == true) return
        val pending = myProfile?.contactBook.orEmpty()
            .filter { it.uid.isBlank() && it.pin.isNotBlank() }
        if (pending.isEmpty()) return
        recheckJob = viewModelScope.launch {
            pending.forEach { entry ->
                recheckBookEntry(entry)
            }
        }
    }

    /** Hit terfokus 1 entri `belum terhubung`: lookup PIN-nya; kalau ditemukan →
     *  upgrade entri (tanpa undangan otomatis). */
    fun recheckBookEntry(entry: ContactEntry) {
        if (entry.uid.isNotBlank()) return
        viewModelScope.launch {
            val found = resolvePinProfile(entry.pin)
            // A PIN that resolves to the user's own uid is treated as not found.
            if (found != null && found.uid != myUid) {
                upgradeUnresolvedEntry(entry.pin, entry, found, autoInvite = false)
                notifyUser(if (iAmOfficial) "PIN ditemukan."
                    else "PIN ditemukan — kirim undangannya dari baris kontak.")
            } else {
                notifyUser("PIN masih belum terdaftar.")
            }
        }
    }

    /** Kirim undangan ke `targetUid`, kecuali ke diri sendiri, ke kontak yang sudah
     *  terhubung, atau bila undangan sebelumnya masih pending. */
    fun sendInvite(targetUid: String) {
        val me = myUid ?: return
        if (targetUid == me) { notifyUser("Ini PIN kamu sendiri."); return }
        if (targetUid in relPartners) { notifyUser("Kalian sudah menjadi kontak."); return }
        // Undangan ke PIN yang sama masih pending → jangan digandakan.
        if (outgoingInvites.any { it.toUid == targetUid && it.status == "pending" }) {
            notifyUser("Undanganmu masih menunggu persetujuan.")
            return
        }
        viewModelScope.launch {
            // myUid is read again inside the coroutine, so the write is skipped if it has become
            // null since the check.
            val uid = myUid ?: return@launch
            try {
                FirebaseFirestore.getInstance().collection("invites")
                    .document(pairIdOf(uid, targetUid))
                    .set(mapOf("fromUid" to uid, "toUid" to targetUid, "status" to "pending"))
                    .await()
                refreshInvitesRelsNow()
                // Only the first 8 characters of the uid are shown.
                notifyUser("Undangan terkirim ke ${targetUid.take(8)}.")
            } catch (e: Exception) {
                notifyUser("Gagal kirim undangan: ${e.javaClass.simpleName} — cek koneksi/quota.")
            }
        }
    }

    /** Batalkan/buang undangan sendiri ke `targetUid` — hapus doc invites-nya. */
    fun deleteOwnInvite(targetUid: String) {
        val me = myUid ?: return
        viewModelScope.launch {
            runCatching {
                FirebaseFirestore.getInstance().collection("invites")
                    .document(pairIdOf(me, targetUid)).delete().await()
            }
            refreshInvitesRelsNow()
        }
    }

    /** Terima undangan: pasang rel + entri buku kontak (simpan nama = label profil). */
    fun acceptInvite(invite: Invite) {
        val me = myUid ?: return
        val other = invite.fromUid.ifBlank { return }
        val profile = profiles[other]
        // Nama & addedAt dari entri yang sudah ada untuk pengundang dibawa ke entri terikat.
        val baseline = contactEntryFor(other)
        val entry = ContactEntry(
            uid = other,
            pin = profile?.pin?.ifBlank { null } ?: baseline?.pin.orEmpty(),
            savedName = baseline?.savedName?.ifBlank { null } ?: profile?.displayLabel ?: "Pengguna SendiApp",
            addedAt = baseline?.addedAt ?: Date(),
        )
        // Any existing entry for this uid is dropped before the new one is appended, which leaves
        // one bound entry per uid.
        val book = (myProfile?.contactBook.orEmpty())
            .filter { it.uid != other } + entry
        // A blank pairId falls back to the id built from both uids, the same id sendInvite uses.
        val pair = invite.pairId.ifBlank { pairIdOf(me, other) }
        viewModelScope.launch {
            runCatching {
                val db = FirebaseFirestore.getInstance()
                // The rel is written before the invite is marked accepted. Any failure makes
                // runCatching skip the remaining steps, including the book write.
                db.collection("rels").document(pair).set(Rel(pairId = pair)).await()
                db.collection("invites").document(pair)
                    .update("status", "accepted").await()
                writeBookEntries(book)
            }
            // This runs even when the writes above failed, so local invites and rels are reloaded
            // either way.
            refreshInvitesRelsNow()
        }
    }

    /** Tolak undangan: tandai status rejected. */
    fun rejectInvite(invite: Invite) {
        if (invite.pairId.isBlank()) return
        viewModelScope.launch {
            runCatching {
                FirebaseFirestore.getInstance().collection("invites").document(invite.pairId)
                    .update("status", "rejected").await()
            }
            refreshInvitesRelsNow()
        }
    }

    /** Hapus entri buku kontak. uid kosong (entri tertunda) → cukup hapus baris lokal. */
    fun removeBookEntry(entry: ContactEntry) {
        if (entry.uid.isBlank()) {
            writeBookEntries(
                (myProfile?.contactBook.orEmpty())
                    .filter { !(it.uid.isBlank() && it.pin.equals(entry.pin, ignoreCase = true)) },
                onDone = { ok ->
                    if (!ok) notifyUser("Kontak gagal dihapus. Periksa koneksi lalu coba lagi.")
                },
            )
            return
        }
        // Undangan sendiri yang masih PENDING maupun REJECTED ikut dibatalkan.
        val state = bookEntryState(entry)
        removeContact(entry.uid)
        // An own invite that is pending or rejected is deleted after the contact is removed.
        if (state == BookEntryState.PENDING || state == BookEntryState.REJECTED) deleteOwnInvite(entry.uid)
    }

    /** `invites`: undangan & rel dimuat sekali lewat refreshInvitesRelsNow —
     *  BUKAN listener realtime. */
    private fun registerInvitesListeners() {
        viewModelScope.launch {
            refreshInvitesRelsNow()
        }
    }

    private fun registerRelsListeners() {
        // Sengaja kosong: tidak ada listener rel realtime.
    }

    private fun recomputeRelPartners() {
        // Partners from both directions are merged, and the mirror is synced on every recompute.
        relPartners = relPartnersFromA + relPartnersFromB
        syncRelContactsMirror()
    }

    /** Cermin `contacts` ← `rels` (satu arah): partner rel yang ada di buku kontak tapi
     *  belum ada di `contacts` ditambahkan ke kartu sendiri. */
    private fun syncRelContactsMirror() {
        val me = myUid ?: return
        val profile = myProfile ?: return
        val bookUids = profile.contactBook.mapTo(mutableSetOf()) { it.uid }
        // Only rel partners that also sit in the contact book count, minus those already in
        // contacts and those with a push in flight.
        val targets = (relPartners intersect bookUids) -
            profile.contacts -
            relContactsSynced
        if (targets.isEmpty()) return
        // Targets are marked before the push starts, so another recompute during the push skips
        // them instead of writing them twice.
        relContactsSynced += targets
        viewModelScope.launch {
            try {
                val ok = mutateMyCard { card ->
                    val contacts = (myProfile?.contacts ?: emptyList()).toMutableList()
                    for (uid in targets) {
                        if (uid !in contacts) contacts.add(uid)
                    }
                    card.put("contacts", JSONArray().apply { contacts.forEach { put(it) } })
                }
                // On a failed push the targets are unmarked, so the next syncRelContactsMirror
                // call retries them.
                if (!ok) relContactsSynced -= targets      // push gagal → coba lagi putaran berikut
            } catch (e: Throwable) {
                relContactsSynced -= targets
            }
        }
    }

    /** Buat/pastikan DM lokal lalu beri chatId-nya ke onReady — navigasi tetap di UI. */
    fun openDm(otherUid: String, onReady: (String) -> Unit) {
        val me = myUid ?: return
        val chatId = dmChatId(me, otherUid)
        ensureDmLocal(me, otherUid, chatId)
        onReady(chatId)
    }

    /**
     * The two uids are sorted so both sides get the same id: ("b", "a") and ("a", "b") both give
     * "a_b".
     */
    private fun dmChatId(a: String, b: String) = listOf(a, b).sorted().joinToString("_")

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
        viewModelScope.launch { putDmChat(chatId, raw) }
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
            "name" to name.trim().take(MAX_NAME_CHARS),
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
                name = name.trim().take(MAX_NAME_CHARS),
                createdBy = me
            )
        }
        viewModelScope.launch { putGroupChat(chatId, raw) }
        // onReady fires before putGroupChat finishes, so the returned id may point to a chat
        // that so far exists only in chatRawCache and chats.
        onReady(chatId)
    }

    private fun parseEnvelope(o: org.json.JSONObject): RestEnvelope? {
        val body = o.optJSONObject("body") ?: return null
        return RestEnvelope(
            envId = o.optString("id"),
            chatId = o.optString("chatId").ifBlank { body.optString("chatId") },
            senderId = o.optString("senderId"),
            recipients = parseEnvelopeArr(o, "recipients"),
            body = body,
            createdAt = parseDateValue(o.opt("createdAt")),
            ackedBy = parseEnvelopeArr(o, "ackedBy").toMutableSet()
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

    // Processes each envelope in turn; a failure is recorded and the loop moves on to the next one.
    private suspend fun processEnvelopeDocs(chatId: String, docs: List<RestEnvelope>) {
        for (env in docs) {
            try {
                processEnvelope(env)
            } catch (e: Throwable) {
                // While appContext is null the failure is swallowed without any record.
                appContext?.let { MessageStore.recordError(it, "courier $chatId", e) }
            }
        }
    }

    /**
     * Opens a sealed wire body. A body that is not sealed is returned untouched. A sealed body is
     * opened with my private key and the sender's public key, retrying once with a refreshed
     * sender key. An echo of my own send or an unopenable status envelope is acked and dropped;
     * any other unopenable message is stored as a tombstone. Returns null whenever nothing was
     * opened.
     */
    private suspend fun openSealedIfNeeded(env: RestEnvelope): JSONObject? {
        val b = env.body
        if (!E2e.isSealed(b)) return b
        // Without a context or uid, the envelope is left unacked rather than dropped.
        val ctx = appContext ?: return null
        val uid = myUid ?: return null

        val chatKnown = chats.firstOrNull { it.id == env.chatId }
            ?: roomChat?.takeIf { it.id == env.chatId }
        // The sender id inside the body wins; the envelope's id is used only when that is blank.
        val senderId = b.optString("senderId").ifBlank { env.senderId }
        // Never attempt opening an echo of my own sealed send.
        if (senderId == uid) { ackEnvelopeRest(env, chatKnown, senderId); return null }

        val myPub = myE2ePub ?: E2e.publicKeyB64(ctx, uid)
        // The private key is read on the IO dispatcher.
        val myPriv = withContext(Dispatchers.IO) { E2e.myPrivateKey(ctx, uid) }
        var plain: JSONObject? = null
        // A body sealed for another key fingerprint is never opened and falls through to the
        // status or tombstone handling below.
        if (myPriv != null && myPub != null && E2e.sealedFor(b) == E2eCrypto.fingerprintOf(myPub)) {
            // Try the cached sender key first, then a refreshed one.
            val cached = peerE2eKey(senderId)
            if (cached != null) plain = E2e.openWireBody(b, myPriv, cached, myPub)
            if (plain == null) {
                val refreshed = peerE2eKey(senderId, true)
                // Skipped when the refresh returns the same key that already failed.
                if (refreshed != null && refreshed != cached) plain = E2e.openWireBody(b, myPriv, refreshed, myPub)
            }
        }
        if (plain != null) return plain

        // An undecryptable sealed status envelope is recorded as an error, then acked and dropped.
        if (b.optString("kind") == "status") {
            MessageStore.recordError(ctx, "courier-sealed ${env.chatId}",
                IllegalStateException("status envelope could not be opened"))
            ackEnvelopeRest(env, chatKnown, senderId); return null
        }

        // Any other undecrypted message is stored as a "sealedLost" tombstone, never as ciphertext.
        val msgId = b.optString("id")
        // A blank id cannot key a tombstone, so the envelope is acked and dropped.
        if (msgId.isBlank()) { ackEnvelopeRest(env, chatKnown, senderId); return null }
        var tombstone = MessageItem(msgId, senderId, "sealedLost", createdAt = env.createdAt)
        // A message id already tombstoned in CourierState stays marked as deleted.
        if (CourierState.isTombstoned(ctx, msgId)) {
            tombstone = tombstone.copy(deletedForAll = true)
        }
        // Ack only once the tombstone is found in the store; otherwise record an error and
        // leave the envelope unacked.
        MessageStore.upsertAll(ctx, env.chatId, listOf(tombstone), emptySet())
        // The row must exist under this chat. The same id stored under another chat does not
        // count, so the envelope stays unacked.
        if (MessageStore.rowById(ctx, msgId)?.let { it.chatId == env.chatId } == true) {
            ackEnvelopeRest(env, chatKnown, senderId)
        } else {
            MessageStore.recordError(ctx, "courier-sealed ${env.chatId}",
                IllegalStateException("tombstone not in store after upsert: $msgId"))
        }
        return null
    }

    /**
     * Processes one incoming REST envelope. Status, status view and control
     * envelopes go to their handlers. Chat messages are written to the message
     * store, and the envelope is acknowledged only after the stored row is found.
     */
    private suspend fun processEnvelope(env: RestEnvelope) {
        // With no context, no uid or an unreadable body, the envelope is dropped without an
        // acknowledgement.
        val ctx = appContext ?: return
        val uid = myUid ?: return
        val body = openSealedIfNeeded(env) ?: return
        if (body.optString("kind") == "status") {
            handleStatusEnvelope(env, body)
            return
        }
        if (body.optString("kind") == "statusView") {
            handleStatusViewEnvelope(env)
            return
        }
        // Resolve the chat among the known chats, falling back to the open room.
        val chatId = env.chatId
        // The chat may stay null; the acknowledgement calls below still receive it.
        val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId }
        val type = body.optString("type").ifBlank { "text" }
        if (type == "control") {
            handleControlEnvelope(env)
            return
        }
        val item = body.toMessageItem()
        if (item.id.isBlank()) {
            // Frames without a message id are acknowledged and dropped.
            ackEnvelopeRest(env, chat, env.senderId)
            return
        }
        // The sender is taken from the envelope; the body's own field is used only when the envelope has none.
        var incoming = if (env.senderId.isNotBlank() || item.senderId.isBlank()) {
            item.copy(senderId = env.senderId)
        } else item
        // The envelope time only fills a missing body time and never overrides it.
        if (incoming.createdAt == null && env.createdAt != null) {
            incoming = incoming.copy(createdAt = env.createdAt)
        }
        // Own echoes return before the tombstone check and are never acknowledged here.
        if (incoming.senderId == uid) {
            // My own frame echoed back: store it and, in groups, record who acked it.
            MessageStore.upsertAll(ctx, chatId, listOf(incoming), emptySet())
            if (chat?.isGroup == true) CourierState.noteAcks(ctx, incoming.id, env.ackedBy)
            return
        }
        var toStore = incoming
        // Frames already marked deleted skip the tombstone lookup, since they would be stored the
        // same way.
        if (!incoming.deletedForAll && CourierState.isTombstoned(ctx, incoming.id)) {
            // A deletion for this message arrived earlier: store it as deleted.
            toStore = incoming.copy(
                text = "",
                imgB64 = null,
                thumbB64 = null,
                deletedForAll = true,
            )
        }
        MessageStore.upsertAll(ctx, chatId, listOf(toStore), emptySet())
        // The envelope is acknowledged only once the row is really in the store.
        val placed = MessageStore.rowById(ctx, incoming.id)
        // A row with this id that sits under a different chat also counts as not stored, so the
        // envelope stays unacknowledged.
        if (placed == null || placed.chatId != chatId) {
            MessageStore.recordError(
                ctx,
                "courier-commit $chatId",
                IllegalStateException("row not in store after upsert: ${incoming.id}"),
            )
            return
        }
        // Only image rows have local media evicted.
        if (toStore.deletedForAll && toStore.type == "image") {
            evictDeletedMediaLocally(listOf(toStore))
        }
        ackEnvelopeRest(env, chat, incoming.senderId)
    }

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
        if (created?.time?.let { System.currentTimeMillis() - it > StoredStatus.WINDOW_MS } == true) {
            ackEnvelopeRest(env, chat, env.senderId); return
        }
        // Eigene Statuses nicht speichern.
        if (s.uid != me) {
            val audience = s.audience
            if (audience == null || me in audience) {
                StatusStore.upsert(ctx, StoredStatus.from(s, false))
                localStatusItems = StatusStore.loadAll(ctx).map { st -> st.toStatusItem() }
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
            myStatusViews = myStatusViews + (statusId to (current + (viewerUid to Date(at))))
            fetchProfiles(setOf(viewerUid))
        }
        ackEnvelopeRest(env, chat, env.senderId)
    }

    private suspend fun ackEnvelopeRest(env: RestEnvelope, chat: ChatItem?, senderId: String?) {
        val myId = myUid ?: return
        // Group envelopes without a local chat are never acked.
        if (chat == null && env.chatId.startsWith("grp_")) return
        if (chat == null && env.chatId.isNotBlank()) {
            val unknownChat = chats.none { it.id == env.chatId }
            // A chat missing from chats is still acked if its body has a kind, its type is
            // "control", or its id contains an underscore; otherwise the ack is skipped.
            if (unknownChat) {
                val kind = env.body.optString("kind")
                val type = env.body.optString("type")
                val pmLike = env.chatId.contains("_")
                if (kind.isBlank() && type != "control" && !pmLike) return
            }
        }
        // Skips the network call when this user's id is already in ackedBy.
        if (env.ackedBy.contains(myId)) return
        try {
            SendiApi.ackEnvelope(env.envId)
        } catch (e: Throwable) {
            appContext?.let { MessageStore.recordError(it, "courier-ack ${env.chatId}", e) }
        }
    }

    private suspend fun deleteEnvelope(chatId: String, envId: String) {
        val ctx = appContext ?: return
        CourierState.clearPendingDelete(ctx, chatId, envId)
    }

    /**
     * Retries the queued courier deletes for [chatId].
     */
    private suspend fun retryPendingDeletes(chatId: String) {
        val ctx = appContext ?: return
        val map = CourierState.allPendingDeletes(ctx)
        val ids = map[chatId] ?: return
        ids.forEach { deleteEnvelope(chatId, it) }
    }

    /**
     * Retries the queued courier deletes of every chat.
     */
    private suspend fun retryAllPendingDeletes() {
        val ctx = appContext ?: return
        CourierState.allPendingDeletes(ctx).forEach { (chatId, ids) ->
            ids.forEach { deleteEnvelope(chatId, it) }
        }
    }
    private suspend fun handleControlEnvelope(env: RestEnvelope) {
        val ctx = appContext ?: return
        val uid = myUid ?: return
        // May be null when no chat matches; the ack still receives it.
        val chat = chats.firstOrNull { it.id == env.chatId } ?: roomChat?.takeIf { it.id == env.chatId }
        val senderId = env.senderId
        val action = env.body.optString("action")
        // Any other action returns here, before the acknowledgement at the end.
        if (action != "deleteForAll") return
        val targetId = env.body.optString("targetId").ifBlank { return }
        // Never act on our own echo.
        if (senderId == uid) return
        // A delete-for-all only takes effect within one hour of the target's creation.
        val targetAt = parseDateValue(env.body.opt("targetCreatedAt"))
        // 3_600_000 ms is 60 × 60 × 1000, one hour. A missing or unparseable timestamp deletes
        // nothing, but the control is still acknowledged.
        if (targetAt != null && System.currentTimeMillis() - targetAt.time <= DELETE_FOR_ALL_WINDOW_MS) {
            val row = MessageStore.rowById(ctx, targetId)
            if (row == null || row.chatId != env.chatId) {
                // The target is not stored in this chat (yet): remember the tombstone.
                CourierState.noteTombstone(ctx, targetId)
            } else if (row.item.senderId == senderId) {
                // Only the original sender may delete the message.
                MessageStore.applyTombstone(ctx, env.chatId, targetId)
                if (row.item.type == "image") {
                    // The copy is marked tombstoned so the eviction sees it as deleted. Only image
                    // rows go through local media eviction.
                    evictDeletedMediaLocally(listOf(row.item.copy(deletedForAll = true)))
                }
            }
        }
        // Acknowledge in every case so the sender stops redelivering this control.
        ackEnvelopeRest(env, chat, senderId)
    }

    private fun syncMailboxListeners(list: List<ChatItem>) {
        // Runs one inbox sync; the sync drains all of this user's mailboxes.
        viewModelScope.launch { syncInboxNow() }
    }
    private suspend fun drainChat(chatId: String) {
        syncInboxNow()
    }
    private suspend fun verifyDrain(chatId: String) {
    }

    // Envelope yang dikembalikan server: cocokkan `body.id` ke baris lokal yang masih
    // berstatus normal, lalu tandai gagal ("Tidak terkirim", sendState 3).
    private suspend fun checkExpiredEnvelopes() {
        val ctx = appContext ?: return
        myUid ?: return
        // Any network or store error ends the scan silently, and rows already marked stay marked.
        try {
            val returned = SendiApi.fetchReturned()
            for (item in returned) {
                val body = item.optJSONObject("body") ?: continue
                val bodyId = body.optString("id")
                // optString returns an empty string when "id" is missing, so such envelopes are
                // skipped.
                if (bodyId.isBlank()) continue
                val row = MessageStore.rowById(ctx, bodyId) ?: continue
                // Only rows still in state 0 are marked failed, so the same returned envelope seen
                // again changes nothing.
                if (row.sendState != MessageStore.SEND_NORMAL) continue
                MessageStore.setSendState(ctx, row.chatId, bodyId, MessageStore.SEND_EXPIRED)
            }
        } catch (_: Throwable) { }
    }

    // Kirim ulang satu pesan yang gagal terkirim.
    fun resendExpired(id: String) {
        val ctx = appContext ?: return
        viewModelScope.launch { resendExpiredMessage(ctx, id) }
    }

    fun chatListPreview(chat: ChatItem, row: MessageStore.Row? = chatPreviews[chat.id]): String? {
        if (row == null) return chat.lastMessage
        val m = row.item
        if (m.deletedForAll) return "Pesan ini dihapus"
        if (m.type == "sealedLost") return "Pesan ini tidak dapat dibuka."
        // Pesan kita sendiri yang gagal terkirim (sendState == 3) menggantikan preview teksnya.
        if (row.sendState == MessageStore.SEND_EXPIRED && m.senderId == myUid) return "Tidak terkirim"
        return when (m.type) {
            "image" -> m.text.ifBlank { "📷 Foto" }
            "listing" -> {
                // directListing is used only when its id matches, and a missing title shows
                // "Produk".
                val listing = listings.firstOrNull { it.id == m.listingId }
                    ?: directListing?.takeIf { it.id == m.listingId }
                "🛍️ " + (listing?.title ?: "Produk")
            }
            else -> m.text
        }
    }

    fun chatListTime(chat: ChatItem, row: MessageStore.Row? = chatPreviews[chat.id]): Date? {
        return row?.item?.createdAt ?: chat.lastAt
    }

    // Receipt untuk pesan *milik kita sendiri* di entri daftar obrolan:
    // 0 = bukan pesan kita (tanpa ikon), -1 = masih dikirim, 1/2/3 = terkirim/diterima/dibaca.
    // Memakai status baris lokal bila ada, kalau tidak fallback ke id pesan terakhir di chat.
    fun chatListReceipt(chat: ChatItem, row: MessageStore.Row? = chatPreviews[chat.id]): Int {
        val myId = myUid ?: return 0
        if (row == null) {
            // Pakai setelan readReceipts profil sendiri.
            val off = myProfile?.let { !it.readReceipts } ?: false
            // Pesan terakhir masih dalam proses kirim: tampilkan status pending.
            if (chat.lastMessageId != null && storeSendingIds.contains(chat.lastMessageId)) return -1
            return receiptState(chat, myId, off)
        }
        val item = row.item
        if (item.senderId != myId) return 0
        // State 1 shows as pending, and every other nonzero state, such as 3, shows no icon.
        if (row.sendState == MessageStore.SEND_SENDING) return -1
        if (row.sendState != MessageStore.SEND_NORMAL) return 0
        val sent = item.createdAt ?: return 1
        val targets = chat.members.filter { it != myId }
        // A chat with no other members counts as sent only.
        if (targets.isEmpty()) return 1
        val off = myProfile?.let { !it.readReceipts } ?: false
        // A read time equal to the send time counts as read, and a member absent from readAt
        // counts as unread.
        val read = targets.all { m -> chat.readAt[m]?.let{ !it.before(sent) } == true }
        // Ganda biru cuma kalau SEMUA target sudah baca DAN read receipts saya tidak dimatikan
        if (read && !off) return 3
        val delivered = targets.all { m -> chat.deliveredAt[m]?.let{ !it.before(sent) } == true }
        return if (delivered) 2 else 1
    }

    fun openRoom(chatId: String) {
        closeRoom()
        openRoomId = chatId
        // Batas jendela pesan di-reset tiap kali obrolan dibuka.
        roomMessageLimit = 150
        roomHasMore = false
        roomClosedNotice = null
        roomSyncError = null
        // Without a signed-in uid the room state is still reset, but nothing is loaded and no
        // listeners are registered.
        val uid = myUid ?: return
        val ctx = appContext

        if (ctx != null) {
            // Baris lokal dimuat langsung (sinkron) sebelum pengumpulan dimulai.
            val rows = try { runBlocking { OpenRoomRows(ctx, chatId, this@AppViewModel)() } } catch (_: Throwable) { null }
            if (rows != null) applyRoomRows(rows)
            roomCollectJob = viewModelScope.launch { OpenRoom(ctx, chatId, this@AppViewModel)() }
            // Ruang lokal masih kosong: ambil jendela pesan dari server.
            if (rows.isNullOrEmpty()) viewModelScope.launch { fetchRoomWindow(chatId) }
        }

        registerRoomListeners(chatId)

        // Cek envelope yang dikembalikan saat room dibuka.
        viewModelScope.launch { checkExpiredEnvelopes() }
        // Daftarkan profil peer untuk obrolan DM.
        val chatNow = chats.firstOrNull { it.id == chatId }
        val peer = chatNow?.otherUid(uid)
        // Comparing with false also skips registration when the chat is not found.
        if (peer != null && chatNow?.isGroup == false) {
            registerRoomProfile(peer)
        }
    }

    // Ids of deleted image messages whose local media has already been evicted.
    private val evictedDeletedMsgIds = mutableSetOf<String>()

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
                registerRoomListenersFor(chatId, uid)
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
            roomCollectJob = viewModelScope.launch { collectRoomWindow(ctx, chatId) }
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
        viewModelScope.launch { evictDeletedMediaLocally(notYetEvicted, ctx) }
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
            runBlocking { OpenInfoSeed(ctx, chatId)() }
        } catch (_: Throwable) {
            null
        }
        if (seed != null) infoMessages = seed
        infoCollectJob = viewModelScope.launch { OpenInfo(ctx, chatId, this@AppViewModel)() }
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
        viewModelScope.launch { RetryPendingSendTask(ctx, id, this@AppViewModel, silent).run() }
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
            maybeRecoverStrandedSends(ctx, uid)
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
        viewModelScope.launch { discardPendingSend(ctx, id) }
    }

    // ─────────────── Pesan teks ───────────────

    /** Field untuk pesan balasan; kosong kalau tidak ada id pesan yang dibalas. */
    internal fun replyExtra(replyToId: String?, replyToSenderId: String?, replyToThumbB64: String?): Map<String, Any?> {
        // A blank id means this is not a reply, so the sender and thumbnail are dropped too. A
        // present id is stored even when replyToSenderId is null.
        if (replyToId.isNullOrBlank()) return emptyMap()
        val extra = HashMap<String, Any?>()
        extra["replyToId"] = replyToId
        extra["replyToSenderId"] = replyToSenderId
        if (!replyToThumbB64.isNullOrBlank()) extra["replyToThumbB64"] = replyToThumbB64
        return extra
    }

    /** Field conditional untuk dibawa pesan yang membalas; kosong kalau bukan balasan. */
    private fun replyExtra(replyTo: MessageItem?): Map<String, Any?> = when {
        replyTo == null -> emptyMap()
        else -> replyExtra(replyTo.id, replyTo.senderId, replyTo.thumbB64)
    }

    fun sendText(chatId: String, rawText: String, replyTo: MessageItem? = null) {
        // Trimmed first, then capped at 4000 chars. Text that is blank after trimming sends
        // nothing. Image captions may be empty.
        val text = rawText.trim().take(MAX_MESSAGE_CHARS)
        if (text.isEmpty()) return
        val myUid = myUid ?: return
        val msgId = java.util.UUID.randomUUID().toString()
        val ctx = appContext
        // The worker is started before writeMessage and shares the same msgId, so onWriteResult
        // can match the result to this entry. Without appContext the message is still written, but
        // no worker runs.
        ctx?.let { c -> viewModelScope.launch { SendTextTask(c, chatId, msgId, myUid, text, replyTo)() } }
        writeMessage(
            chatId = chatId, type = "text", text = text, imgB64 = null, extra = replyExtra(replyTo),
            msgId = msgId, onWriteResult = { ok -> ctx?.let { c -> viewModelScope.launch { setSendStateAfterSend(c, chatId, msgId, ok) } } },
        )
    }

    // ─────────────── Pesan gambar ───────────────

    fun sendImage(chatId: String, imgB64: String, thumbB64: String?, caption: String, replyTo: MessageItem? = null) {
        val text = caption.trim().take(MAX_CAPTION_CHARS)
        val myUid = myUid ?: return
        val msgId = java.util.UUID.randomUUID().toString()
        val ctx = appContext
        ctx?.let { c ->
            viewModelScope.launch { SendImageTask(c, chatId, msgId, myUid, text, imgB64, thumbB64, replyTo)() }
        }
        writeMessage(
            chatId = chatId, type = "image", text = text, imgB64 = imgB64, thumbB64 = thumbB64, extra = replyExtra(replyTo),
            msgId = msgId, onWriteResult = { ok -> ctx?.let { c -> viewModelScope.launch { SendImageStatusTask(c, chatId, msgId, ok)() } } },
        )
    }

    /**
     * Cari chat di daftar chat (atau room chat). Kalau chat belum dikenal, chat di-resolve
     * dulu secara async sebelum pesan di-commit.
     * `msgId`: id pesan; kalau null di-generate saat commit.
     * `onWriteResult`: callback sukses/gagal pengiriman.
     */
    internal fun writeMessage(
        chatId: String, type: String, text: String,
        imgB64: String?, thumbB64: String? = null,
        extra: Map<String, Any?> = emptyMap(),
        msgId: String? = null,
        onWriteResult: ((Boolean) -> Unit)? = null,
        silent: Boolean = false,
    ) {
        val known = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId }
        // If loadChat returns null the message is dropped and onWriteResult is never called, so
        // callers waiting on that result get nothing.
        if (known == null) {
            viewModelScope.launch {
                val chat = loadChat(chatId) ?: return@launch
                commitMessage(chat, type, text, imgB64, thumbB64, extra, msgId, onWriteResult, silent)
            }
            return
        }
        commitMessage(known, type, text, imgB64, thumbB64, extra, msgId, onWriteResult, silent)
    }

    /** Susun body pesan lalu kirim ke semua anggota chat selain diri sendiri. Pesan kedaluwarsa 30 hari. */
    internal fun commitMessage(
        chat: ChatItem, type: String, text: String,
        imgB64: String?, thumbB64: String? = null,
        extra: Map<String, Any?> = emptyMap(),
        msgId: String? = null,
        onWriteResult: ((Boolean) -> Unit)? = null,
        silent: Boolean = false,
    ) {
        val uid = myUid ?: return
        val chatId = chat.id
        val id = msgId ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val body = JSONObject()
            .put("id", id)
            .put("senderId", uid)
            .put("type", type)
            .put("text", text)
            .put("createdAt", now)
            .put("deletedForAll", false)
            .put("expireAt", now + ENVELOPE_TTL_MS)
            .put("ackedBy", JSONArray())
        if (imgB64 != null) body.put("imgB64", imgB64)
        if (thumbB64 != null) body.put("thumbB64", thumbB64)
        for ((key, value) in extra) {
            body.put(key, jsonValue(value))
        }
        // Recipients exclude us. A chat with only ourselves still launches a send to an empty
        // list.
        val recipients = chat.members.filter { it != uid }
        viewModelScope.launch {
            // Any Throwable becomes false, so onWriteResult gets exactly one call per launched
            // send, success or failure.
            val ok = try {
                sendSealedOrPlain(chatId, recipients, body)
            } catch (t: Throwable) {
                false
            }
            onWriteResult?.invoke(ok)
        }
        // This runs as soon as the send is launched, not after it finishes, so the chat's typing
        // timestamp is dropped even if the send later fails.
        lastTypingWrite.remove(chatId)
    }

    // ─────────────── Hapus pesan ───────────────

    /** True kalau pesan ini masih di bawah batas hapus-untuk-semua-orang (1 jam sejak kirim). */
    fun canDeleteForAll(message: MessageItem): Boolean {
        val createdAt = message.createdAt?.time ?: return false
        // The check is inclusive: a message exactly 3_600_000 ms (1 hour) old can still be
        // deleted. A message without createdAt never can.
        return System.currentTimeMillis() - createdAt <= DELETE_FOR_ALL_WINDOW_MS
    }

    fun deleteForAll(chatId: String, message: MessageItem) {
        if (!canDeleteForAll(message)) {
            notifyUser("Pesan ini sudah lebih dari 1 jam — tidak bisa lagi dihapus untuk semua orang.")
            return
        }
        val uid = myUid ?: return
        appContext?.let { ctx -> viewModelScope.launch { applyLocalTombstone(ctx, chatId, message) } }
        if (message.type == "image") {
            // The id is marked and the local files are removed right away, without waiting for the
            // tombstone send to succeed.
            evictedDeletedMsgIds.add(message.id)
            appContext?.let { ctx -> viewModelScope.launch { deleteMessageImages(ctx, message) } }
        }
        viewModelScope.launch {
            val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId }
            val peerUids = chat?.members?.filter { it != uid } ?: emptyList()
            // With no other members nothing is sent and the user is not told.
            if (peerUids.isEmpty()) return@launch
            val now = System.currentTimeMillis()
            val createdAt = message.createdAt?.time
            // Pesan kontrol (tombstone) yang dikirim ke anggota lain chat.
            val control = JSONObject()
                .put("senderId", uid)
                .put("type", "control")
                .put("action", "deleteForAll")
                .put("targetId", message.id)
                .put("createdAt", now)
                .put("targetCreatedAt", createdAt ?: now)
                .put("expireAt", now + ENVELOPE_TTL_MS)
                .put("ackedBy", JSONArray())
            try {
                SendiApi.sendEnvelope(chatId, peerUids, control)
            } catch (t: Throwable) {
                // Tanpa tombstone, peer masih menyimpan pesan aslinya; beri tahu pengirim.
                notifyUser("Pesan gagal dihapus untuk semua orang. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    // ─────────────── Status viewed-by ───────────────

    private fun syncMyStatusViewListeners(uid: String) {
        // No-op.
    }

    /** Catat ulang status milik orang lain yang sudah ada di cache viewedStatusAt. */
    private fun refreshMyViewedIds(myStatuses: List<StatusItem>, uid: String) {
        // Only statuses from others that already have a viewed time are noted again, which resets
        // their time to now.
        myStatuses.filter { it.uid != uid }
            .filter { viewedStatusAt.containsKey(it.id) }
            .forEach { noteStatusViewed(it.id) }
    }

    /** Catat bahwa kita sudah melihat status ini, beserta waktunya, lalu simpan. */
    private fun noteStatusViewed(statusId: String) {
        // This guard keeps the id list free of duplicates. The timestamp below is still refreshed
        // on every call.
        if (!myViewedStatusIds.contains(statusId)) {
            myViewedStatusIds = myViewedStatusIds + statusId
        }
        viewedStatusAt[statusId] = System.currentTimeMillis()
        persistSessionScalars()
    }

    // ─────────────── Status ───────────────

    fun createStatus(
        type: String,
        imgB64: String?,
        thumbB64: String?,
        text: String,
        bgColor: Long?,
        caption: String,
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val myUid = myUid ?: return
        // Cegah double-create: kalau payload identik datang lagi dalam 3 detik terakhir,
        // cukup panggil onDone() tanpa membuat status duplikat.
        val contentKey = "$type|${text.trim()}|${imgB64?.length ?: 0}|${caption.trim()}"
        val now = System.currentTimeMillis()
        // The window is strict, so a repeat at exactly 3000 ms is posted again.
        if (contentKey == lastStatusPostKey && now - lastStatusPostAt < 3000) {
            onDone()
            return
        }
        lastStatusPostKey = contentKey
        lastStatusPostAt = now
        // With no profile, audience is null and statusPostData writes no "audience" field. Every
        // privacy mode drops our own uid and removes duplicates.
        val audience = myProfile?.let { p ->
            when (p.statusPrivacy) {
                "only" -> p.statusOnly
                // 'except' → kontak saya yang TIDAK dikecualikan
                "except" -> p.contacts - p.statusExcept.toSet()
                else -> p.contacts // 'contacts' (default) → semua kontak saya
            }.filter { it != myUid }.distinct()
        }
        val id = java.util.UUID.randomUUID().toString()
        val entry = PendingStatusPost(
            id = id,
            type = type,
            imgB64 = imgB64,
            thumbB64 = thumbB64,
            text = if (type == "text") text.trim().take(MAX_STATUS_TEXT_CHARS) else "",
            bgColor = bgColor,
            caption = if (type == "image") caption.trim().take(MAX_CAPTION_CHARS) else "",
            state = "sending",
            createdAtMillis = now,
            audience = audience,
        )
        // The pending entry is stored before publishing starts, and onDone runs without waiting
        // for the publish result.
        upsertPendingStatusPost(entry)
        writeStatusPost(entry)
        onDone()
    }

    /** Bentuk entry menjadi payload status. Status kedaluwarsa 24 jam. */
    internal fun statusPostData(entry: PendingStatusPost, uid: String): JSONObject {
        val data = JSONObject()
            .put("kind", "status")
            .put("id", entry.id)
            .put("uid", uid)
            .put("type", entry.type)
            .put("createdAt", entry.createdAtMillis)
            .put("expireAt", entry.createdAtMillis + StoredStatus.WINDOW_MS)
            .put("ackedBy", JSONArray())
        // Image statuses carry no text or bgColor. Any other type always writes "text", even when
        // it is empty.
        if (entry.type == "image") {
            entry.imgB64?.let { data.put("imgB64", it) }
            entry.thumbB64?.let { data.put("thumbB64", it) }
            if (entry.caption.isNotBlank()) data.put("caption", entry.caption)
        } else {
            data.put("text", entry.text)
            entry.bgColor?.let { data.put("bgColor", it) }
        }
        entry.audience?.let { audience ->
            val arr = JSONArray()
            audience.forEach { arr.put(it) }
            data.put("audience", arr)
        }
        return data
    }

    private fun writeStatusPost(entry: PendingStatusPost) {
        val myUid = myUid ?: return
        viewModelScope.launch { writeStatusPost(entry, myUid) }
    }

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
            persistPendingStatusPost(entry, ctx)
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
            val loaded = withContext(Dispatchers.IO) { readPendingStatusPostFiles(ctx) }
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
        val updated = pendingStatusPosts[idx].copy(state = stateToSet)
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
                    deleteStatusEnvelope(statusId, myUid, mine, audience)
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
            viewModelScope.launch { markStatusViewed(ctx, item, statusId, myUid) }
        }
    }

    fun sendStatusReply(authorUid: String, status: StatusItem, replyText: String, onReady: (String) -> Unit) {
        val myUid = myUid ?: return
        // Trim first, then cap at 4000 characters; whitespace-only text is dropped below.
        val safeReply = replyText.trim().take(MAX_MESSAGE_CHARS)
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
            imgB64 = null,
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
                deleteListingImages(ctx, listingId)
            }
        }
    }

    fun setListingStatus(listingId: String, status: String) {
        // No-op.
    }

    fun toggleFavorite(listingId: String) {
        myUid ?: return
        val current = myProfile?.favorites ?: emptyList()
        // Whether to add or remove is decided here from the profile at tap time. The coroutine
        // applies that decision even if favorites change in the meantime.
        val isFav = current.contains(listingId)
        viewModelScope.launch {
            runCatching {
                mutateMyCard { card ->
                    val favs = myProfile?.favorites?.toMutableList() ?: mutableListOf()
                    if (isFav) favs.removeAll { it == listingId } else favs.add(listingId)
                    val arr = JSONArray()
                    favs.forEach { arr.put(it) }
                    card.put("favorites", arr)
                }
            }
        }
    }

    fun reportListing(listingId: String, reason: String, onDone: () -> Unit, onError: () -> Unit = {}) {
        notifyUser("Fitur jual beli sedang disiapkan."); onError()
    }

    fun chatSeller(listing: ListingItem, onReady: (String) -> Unit) {
        notifyUser("Fitur jual beli sedang disiapkan.")
    }

    // ========== PIN / ARSIP / BERSIH OBROLAN (per-user) ==========

    private fun applyMembershipToggle(chatId: String, pinned: Boolean?, archived: Boolean?) {
        val me = myUid ?: return
        // A null flag leaves that membership list untouched. True adds the caller's uid and false
        // removes it.
        fun ChatItem.toggled(): ChatItem {
            var out = this
            if (pinned != null) out = out.copy(pinnedBy = if (pinned) out.pinnedBy + me else out.pinnedBy - me)
            if (archived != null) out = out.copy(archivedBy = if (archived) out.archivedBy + me else out.archivedBy - me)
            return out
        }
        chats = chats.map { if (it.id == chatId) it.toggled() else it }
        // The open room copy is updated too, so both views agree.
        roomChat?.let { if (it.id == chatId) roomChat = it.toggled() }
    }

    fun setArchived(chatId: String, archived: Boolean) {
        val me = myUid ?: return
        applyMembershipToggle(chatId, pinned = null, archived = archived)
        viewModelScope.launch {
            val ok = runCatching {
                mutateChat(chatId) { doc ->
                    val cur = doc.optJSONArray("archivedBy")
                    // A missing array reads as empty, so the first archive creates it.
                    val list = (0 until (cur?.length() ?: 0)).mapNotNull { cur?.optString(it) }.toMutableList()
                    if (archived) { if (!list.contains(me)) list.add(me) } else list.removeAll { it == me }
                    val out = JSONArray(); list.forEach { out.put(it) }
                    doc.put("archivedBy", out)
                }
            }.getOrElse { false }
            // Any exception or a false result counts as failure. The optimistic local change is
            // then undone by applying the opposite state, and the user is told.
            if (!ok) {
                applyMembershipToggle(chatId, pinned = null, archived = !archived)
                notifyUser(if (archived) "Gagal mengarsipkan obrolan. Periksa koneksi lalu coba lagi."
                           else "Gagal mengeluarkan obrolan dari arsip. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    fun clearChat(chatId: String) {
        val me = myUid ?: return
        val now = System.currentTimeMillis()
        viewModelScope.launch {
            runCatching {
                // Dotted keys address only the caller's own entries, so clearing affects just this
                // user and resets their unread count to zero.
                mutateChat(chatId, mapOf("clearedAt.$me" to now, "unread.$me" to 0L))
            }
        }
        // Bersihkan juga data obrolan lokal.
        val ctx = appContext
        // Local data is cleared only when a context was set. The remote update runs either way.
        if (ctx != null) {
            viewModelScope.launch { clearChatLocal(ctx, chatId) }
        }
    }

    fun togglePin(chatId: String, onLimitReached: () -> Unit) {
        val me = myUid ?: return
        // This falls back to the open room when the chat is not in the loaded list.
        val chat = chats.firstOrNull { it.id == chatId }
            ?: roomChat?.takeIf { it.id == chatId } ?: return
        val currentlyPinned = chat.pinnedBy.contains(me)
        if (!currentlyPinned) {
            val pinnedCount = chats.count { it.pinnedBy.contains(me) }
            // Pinning is capped at three chats per user, counted over the loaded chat list.
            // Unpinning is never blocked.
            if (pinnedCount >= 3) { onLimitReached(); return }
        }
        applyMembershipToggle(chatId, pinned = !currentlyPinned, archived = null)
        viewModelScope.launch {
            val ok = runCatching {
                mutateChat(chatId) { doc ->
                    val cur = doc.optJSONArray("pinnedBy")
                    val list = (0 until (cur?.length() ?: 0)).mapNotNull { cur?.optString(it) }.toMutableList()
                    // Adding only when absent keeps each uid in the list at most once.
                    if (currentlyPinned) list.removeAll { it == me } else if (!list.contains(me)) list.add(me)
                    val out = JSONArray(); list.forEach { out.put(it) }
                    doc.put("pinnedBy", out)
                }
            }.getOrElse { false }
            if (!ok) {
                // This restores the pin state read before the toggle.
                applyMembershipToggle(chatId, pinned = currentlyPinned, archived = null)
                notifyUser(if (currentlyPinned) "Gagal melepas sematan. Periksa koneksi lalu coba lagi."
                           else "Gagal menyematkan obrolan. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    fun blockUser(otherUid: String) {
        // Without a signed-in user nothing is changed.
        myUid ?: return
        // The contact book is filtered when the call is made, before the coroutine starts. The
        // blocked and contacts lists below are read from myProfile when the transform runs.
        val book = myProfile?.contactBook.orEmpty().filterNot { it.uid == otherUid }
        viewModelScope.launch {
            try {
                mutateMyCard { card ->
                    val blockedList = myProfile?.blocked.orEmpty().toMutableList()
                    // Skips adding the uid again, so blocking the same user twice leaves one
                    // entry.
                    if (otherUid !in blockedList) blockedList.add(otherUid)
                    val blockedArr = JSONArray()
                    blockedList.forEach { blockedArr.put(it) }
                    card.put("blocked", blockedArr)
                    val friendsArr = JSONArray()
                    val friends = myProfile?.contacts.orEmpty().filterNot { it == otherUid }
                    friends.forEach { friendsArr.put(it) }
                    card.put("contacts", friendsArr)
                    card.put("contactBook", bookJsonOf(book))
                }
            } catch (_: Throwable) {
                notifyUser("Gagal memblokir. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    fun unblockUser(otherUid: String) {
        myUid ?: return
        viewModelScope.launch {
            try {
                mutateMyCard { card ->
                    val blocked = myProfile?.blocked.orEmpty().filterNot { it == otherUid }
                    val blockedArr = JSONArray()
                    blocked.forEach { blockedArr.put(it) }
                    card.put("blocked", blockedArr)
                }
            } catch (_: Throwable) {
                notifyUser("Gagal membuka blokir. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    private fun iAmAdmin(chatId: String): Boolean {
        val me = myUid ?: return false
        val chat = chats.firstOrNull { it.id == chatId }
            ?: roomChat?.takeIf { it.id == chatId }
            ?: return false // data belum termuat — tolak
        return me in chat.admins
    }

    fun renameGroup(chatId: String, newName: String) {
        val name = newName.trim()
        if (name.isBlank() || !iAmAdmin(chatId)) return
        viewModelScope.launch {
            // The trimmed name is capped at 60 characters; a 75-character name is stored as its
            // first 60.
            try { mutateChat(chatId, mapOf("name" to name.take(MAX_NAME_CHARS))) }
            catch (_: Throwable) { notifyUser("Gagal mengganti nama grup. Periksa koneksi lalu coba lagi.") }
        }
    }

    fun addGroupMember(chatId: String, otherUid: String) {
        if (!iAmAdmin(chatId)) return
        // The chat is looked up again because iAmAdmin returns only a boolean.
        val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId } ?: return
        // A user already in the group causes no write.
        if (otherUid in chat.members) return
        viewModelScope.launch {
            try { mutateChat(chatId, mapOf("members" to chat.members + otherUid)) }
            catch (_: Throwable) { notifyUser("Gagal menambahkan anggota. Periksa koneksi lalu coba lagi.") }
        }
    }

    fun removeGroupMember(chatId: String, otherUid: String) {
        // Members may remove themselves without being admins; removing someone else needs admin
        // rights. The user is also dropped from the admins list, so a removed admin keeps no admin
        // entry.
        if (otherUid != myUid && !iAmAdmin(chatId)) return
        val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId } ?: return
        viewModelScope.launch {
            try {
                mutateChat(
                    chatId, mapOf(
                        "members" to chat.members.filterNot { it == otherUid },
                        "admins" to chat.admins.filterNot { it == otherUid },
                    )
                )
            } catch (_: Throwable) { notifyUser("Gagal mengeluarkan anggota. Periksa koneksi lalu coba lagi.") }
        }
    }

    fun leaveGroup(chatId: String) {
        val uid = myUid ?: return
        // The open room is checked only when the chat list has no match. If neither matches, the
        // member is simply removed.
        val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId }
        if (chat != null && chat.admins.contains(uid)) {
            val remainingAdmins = chat.admins.filter { it != uid }
            val remainingMembers = chat.members.filter { it != uid }
            // The last admin is leaving: hand the group to the first remaining member.
            // A plain removal is only used if that update fails.
            if (remainingAdmins.isEmpty() && remainingMembers.isNotEmpty()) {
                viewModelScope.launch {
                    try {
                        // Only a thrown error falls back to the plain removal. The Boolean result
                        // is not looked at.
                        mutateChat(
                            chatId,
                            mapOf(
                                "members" to remainingMembers,
                                "admins" to listOf(remainingMembers.first())
                            )
                        )
                    } catch (e: Throwable) {
                        removeGroupMember(chatId, uid)
                    }
                }
                // Returning here keeps the removal below from also running while the handover is
                // in flight.
                return
            }
        }
        removeGroupMember(chatId, uid)
    }

    fun updateProfilePhoto(newB64: String, onResult: (Boolean) -> Unit) {
        if (myUid == null) {
            onResult(false)
            return
        }
        // Captured before the launch, so the photo noted is the one shown when the change was
        // requested.
        val oldB64 = myProfile?.photoB64
        viewModelScope.launch {
            // Errors become false so onResult is always called exactly once.
            val ok = try {
                mutateMyCard(mapOf("photoB64" to newB64))
            } catch (e: Throwable) {
                false
            }
            // History is written only after a successful update that really changes the photo.
            // Re-sending the same image records nothing.
            if (ok && !oldB64.isNullOrBlank() && oldB64 != newB64) {
                // Without a context the history entry is skipped, but the update still counts as
                // success.
                appContext?.let { context ->
                    viewModelScope.launch { evictOldAvatar(context, oldB64) }
                }
            }
            // The history write runs in its own coroutine, so the result is not delayed by it.
            onResult(ok)
        }
    }

    fun deleteProfilePhoto(onResult: (Boolean) -> Unit) {
        if (myUid == null) {
            onResult(false)
            return
        }
        val oldB64 = myProfile?.photoB64
        viewModelScope.launch {
            val ok = try {
                mutateMyCard { card -> card.remove("photoB64") }
            } catch (e: Throwable) {
                false
            }
            if (ok && !oldB64.isNullOrBlank()) {
                appContext?.let { context ->
                    viewModelScope.launch { evictOldAvatar(context, oldB64) }
                }
            }
            onResult(ok)
        }
    }

    /** Evicts the previous photo's cached avatar when a profile update replaces a non-blank photo with another one. */
    private fun evictOldAvatarIfChanged(old: UserProfile?, profile: UserProfile) {
        val oldB64 = old?.photoB64
        if (!oldB64.isNullOrBlank() && oldB64 != profile.photoB64) {
            val ctx = appContext ?: return
            viewModelScope.launch { evictOldAvatar(ctx, oldB64) }
        }
    }

    fun updateMyProfile(fields: Map<String, Any?>) {
        if (myUid == null) return
        // Display name and about text are trimmed and capped in length.
        val capped = fields.mapValues { (key, value) ->
            when (key) {
                "displayName" -> (value as? String)?.trim()?.take(MAX_NAME_CHARS) ?: value
                "about" -> (value as? String)?.trim()?.take(MAX_ABOUT_CHARS) ?: value
                else -> value
            }
        }
        viewModelScope.launch {
            try {
                mutateMyCard(capped)
            } catch (e: Throwable) {
                // Failures are ignored.
            }
        }
    }

    private data class RestEnvelope(
        val envId: String, val chatId: String, val senderId: String,
        val recipients: List<String>, val body: JSONObject,
        val createdAt: Date?, val ackedBy: MutableSet<String>
    )

    // Chat-level receipt of my last message when no stored row is at hand: 0 = not mine,
    // 1/2/3 = sent/delivered/read, judged from the chat's deliveredAt/readAt stamps.
    private fun receiptState(chat: ChatItem, myId: String, receiptsOff: Boolean): Int {
        if (chat.lastSenderId != myId) return 0
        val sent = chat.lastAt ?: return 1
        val targets = chat.members.filter { it != myId }
        if (targets.isEmpty()) return 1
        if (!receiptsOff && targets.all { m -> chat.readAt[m]?.let { !it.before(sent) } == true }) return 3
        return if (targets.all { m -> chat.deliveredAt[m]?.let { !it.before(sent) } == true }) 2 else 1
    }

    // Loads a chat this device does not know yet; null when it is missing or unreadable.
    private suspend fun loadChat(chatId: String): ChatItem? {
        val doc = runCatching { SendiApi.getChat(chatId) }.getOrNull() ?: return null
        chatRawCache[chatId] = doc
        return doc.toChatItem(chatId)
    }

    // Drops this chat's locally stored messages up to now.
    private suspend fun clearChatLocal(ctx: Context, chatId: String) {
        MessageStore.deleteUpTo(ctx, chatId, System.currentTimeMillis())
    }

    // Current time for relative labels ("5 mnt"), refreshed by the session heartbeat.
    var nowTick by mutableStateOf(System.currentTimeMillis())
        private set

    // Contacts sub-page: INVITES is the home screen's Kontak tab.
    fun setPage(page: Page) { resetNav(); homeTab = 2 }

    // Floating chat popups by uid.
    private var popupModes by mutableStateOf<Map<String, String>>(emptyMap())

    fun popupModeOf(uid: String): String? = popupModes[uid]

    fun openPopup(uid: String) { popupModes = popupModes + (uid to "chat") }

    fun closePopup(uid: String) { popupModes = popupModes - uid }

    // No own calling key is kept on this device.
    val byokActive: Boolean get() = false

    val isPro: Boolean get() = iAmPremium

    fun placeVoiceCall(uid: String, name: String) { notifyUser("Panggilan suara ke $name belum tersedia.") }

    fun placeVideoCall(uid: String, name: String) { notifyUser("Panggilan video ke $name belum tersedia.") }

    fun loadProfile(uid: String, onResult: (UserProfile?) -> Unit) {
        viewModelScope.launch {
            val p = profiles[uid] ?: runCatching { SendiApi.getUser(uid)?.toUserProfile(uid) }.getOrNull()
            p?.let { applyProfile(it) }
            onResult(p)
        }
    }

    fun warmProfile(uid: String) { fetchProfiles(setOf(uid)) }
}

