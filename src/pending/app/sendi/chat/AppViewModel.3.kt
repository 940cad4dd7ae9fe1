package app.sendi.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel : ViewModel() {
    private var textsLoadStarted = false
    @Volatile
    private var serverReservedWords: Set<String>? = null
    private val builtinReservedWords: Set<String> = RESERVED_WORDS
    private var wordsConfigLoading = false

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
    var paymentConfigLoaded by mutableStateOf(false)
        private set
    private var paymentConfigLoadStarted = false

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
        viewModelScope.launch { sendPayClaim(tier, onResult) }
    }

    fun isVerified(uid: String?): Boolean = uid != null && uid in verifiedUids

    fun isOfficial(uid: String?): Boolean = uid != null && uid in officialUids

    val iAmOfficial: Boolean get() = isOfficial(myUid)

// ----- per-screen initial load flags -----
var chatsLoaded by mutableStateOf(false)
    private set

var listingsLoaded by mutableStateOf(false)
    private set

var statusesLoaded by mutableStateOf(false)
    private set

var directListing by mutableStateOf<ListingItem?>(null)
    private set

var directListingMissingId by mutableStateOf<String?>(null)
    private set
}
