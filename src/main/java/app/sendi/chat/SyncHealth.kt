package app.sendi.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks unplanned process deaths. When they repeat while the network is up, it signals
 * one auto-reset per app version.
 *
 * Single JSON file under filesDir, read-modify-write guarded by one Mutex. Every public
 * entry point swallows its own failures.
 */
object SyncHealth {

    private const val FILE_NAME = "sync_wedge.json"
    private const val MAX_TOKENS_KEPT = 8
    private const val KEY_PROCESSES = "processes"
    private const val KEY_AUTO_RESET_VERSION = "autoResetVersion"

    private val mutex = Mutex()

    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    private fun read(ctx: Context): JSONObject = try {
        // A missing or unparsable file reads as an empty object, so a corrupt file restarts the
        // history instead of throwing.
        file(ctx).takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: JSONObject()
    } catch (_: Throwable) { JSONObject() }

    @Throws(IOException::class)
    private fun write(ctx: Context, json: JSONObject) {
        // Write to a temp file, then rename it over the target.
        val target = file(ctx)
        // Writing to a side file first means an interrupted writeText leaves the previous target
        // untouched.
        val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(target)) {
            // Fall back to copy-then-delete when the rename fails.
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Whether the active network reports internet capability.
     */
    fun hasConnectivity(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Throwable) { false }

    /**
     * Record this process token. Returns true when the caller should run the auto-reset
     * (at least two recorded tokens AND no auto-reset yet for this version code). Returns
     * false without recording when offline or when the token is blank.
     */
    suspend fun noteEpisode(ctx: Context, processToken: String, versionCode: Int, online: Boolean): Boolean {
        // Deaths while offline or with a blank token are never counted toward a reset.
        if (!online || processToken.isBlank()) return false
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                try {
                    val json = read(ctx)
                    val arr = json.optJSONArray(KEY_PROCESSES) ?: JSONArray()
                    val tokens = (0 until arr.length())
                        .mapNotNull { arr.optString(it).takeIf(String::isNotBlank) }
                        .toMutableList()
                    // A token is stored once, so repeated calls from one process never reach two
                    // tokens on their own.
                    if (processToken !in tokens) tokens.add(processToken)
                    // Only the newest eight tokens are kept; the oldest are dropped first.
                    val kept = tokens.takeLast(MAX_TOKENS_KEPT)
                    json.put(KEY_PROCESSES, JSONArray(kept))
                    // A missing key reads as -1; a stored code at or above the current one,
                    // including after a downgrade, counts as already reset.
                    val alreadyReset = json.optInt(KEY_AUTO_RESET_VERSION, -1) >= versionCode
                    val shouldReset = kept.size >= 2 && !alreadyReset
                    // Marked in the same write, so the reset is signalled at most once per version
                    // code.
                    if (shouldReset) json.put(KEY_AUTO_RESET_VERSION, versionCode)
                    write(ctx, json)
                    shouldReset
                } catch (_: Throwable) { false }
            }
        }
    }

    /**
     * Clears the recorded process tokens.
     */
    suspend fun clearEpisodes(ctx: Context) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                try {
                    val json = read(ctx)
                    // Skips the write when there is nothing to clear.
                    if ((json.optJSONArray(KEY_PROCESSES)?.length() ?: 0) > 0) {
                        json.put(KEY_PROCESSES, JSONArray())
                        write(ctx, json)
                    }
                } catch (_: Throwable) { }
            }
        }
    }
}
