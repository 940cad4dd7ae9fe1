package app.sendi.chat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class AppViewModel : ViewModel() {

    /** Display name of the Google account picked at sign-in. */
    private val pendingGoogleNameState = mutableStateOf<String?>(null)
    var pendingGoogleName: String?
        get() = pendingGoogleNameState.value
        private set(value) { pendingGoogleNameState.value = value }

    /** Google avatar as base64, fetched after sign-in. */
    private val pendingGooglePhotoB64State = mutableStateOf<String?>(null)
    var pendingGooglePhotoB64: String?
        get() = pendingGooglePhotoB64State.value
        private set(value) { pendingGooglePhotoB64State.value = value }

    /** The application Context. */
    private var appContext: Context? = null
    private var coldStartHandled = false
    private var doorbellJob: Job? = null
    private var messageStoreJob: Job? = null
    private var profileStoreLoadJob: Job? = null
    private var statusOutboxLoaded = false
    private var versionGateChecked = false
    private var profileStoreSeed: Map<String, UserProfile> = emptyMap()
    /** The uid this session is running under, restored from [SendiApi] when it has a session. */
    @Volatile
    internal var sessionUid: String? = null
        private set
    /** This account's email. */
    @Volatile
    internal var sessionEmail: String? = null
        private set
    /** True once the signed-in session has started. */
    private var sessionStarted = false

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
                DoorbellBus.events.collect { onDoorbell(it) }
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
        viewModelScope.launch { loadMessageStore(ctx, this@AppViewModel) }
        // Loading reruns on every attach, but the sync job starts only once.
        messageStoreJob?.let { return }
        messageStoreJob = viewModelScope.launch { syncMessageStore(ctx, this@AppViewModel) }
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
        val cached = sessionUid
        if (cached == null) {
            setPhase(AuthPhase.SIGNED_OUT)
            return
        }

        if (lockEnabled) {
            setPhase(AuthPhase.LOCKED)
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
                if (min > 33L) setVersionBlocked(true)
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
    fun resetNav()           { navStack = listOf(Screen.Home); setHomeTab(0) }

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
        setAuthError(null)
        setAuthBusy(true)
    }

    fun onGooglePickerLaunchFailed() {
        setAuthBusy(false)
        setAuthError("Layanan Google tidak tersedia di HP ini.")
    }

    fun onGoogleSignInCancelled() {
        setAuthBusy(false)
    }

    /** Handles the Google picker result and continues sign-in with the account's idToken. */
    fun onGoogleSignInResult(data: Intent?) {
        val account = try {
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
        } catch (e: ApiException) {
            setAuthBusy(false)
            // A user cancel clears the busy state without showing an error.
            if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                setAuthError("Gagal masuk dengan Google. Coba lagi.")
            }
            return
        } catch (e: Throwable) {
            setAuthBusy(false)
            setAuthError("Gagal masuk dengan Google. Coba lagi.")
            return
        }
        val idToken = account?.idToken
        // The idToken is what sign-in continues with, so a missing or blank token counts as
        // failure.
        if (account == null || idToken.isNullOrBlank()) {
            setAuthBusy(false)
            setAuthError("Gagal masuk dengan Google. Coba lagi.")
            return
        }
        pendingGoogleName = account.displayName ?: ""
        prepareGooglePhoto(account.photoUrl?.toString())
        val ctx = appContext
        viewModelScope.launch { completeGoogleSignIn(ctx, idToken, account, this@AppViewModel) }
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

}
