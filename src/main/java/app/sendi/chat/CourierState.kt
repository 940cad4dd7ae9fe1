package app.sendi.chat

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Courier's private durable state: one tiny JSON file.
 *
 *   - pendingDeletes      chatId -> msgIds with a pending delete
 *   - tombstones          msgId  -> time it was tombstoned
 *   - ackWatch            msgId  -> ids that acked it
 *   - resentAt            msgId  -> last resend time
 *   - migration           chatId -> last drain outcome
 *
 * All access goes through one mutex on the IO dispatcher.
 */
object CourierState {
    private const val FILE_NAME = "courier_state.json"
    private const val KEY_PENDING = "pendingDeletes"
    private const val KEY_TOMBSTONES = "tombstones"
    private const val KEY_ACK_WATCH = "ackWatch"
    private const val KEY_RESENT = "resentAt"
    private const val KEY_MIGRATION = "migration"

    // 31 days; older tombstones are pruned and no longer count.
    private const val TOMBSTONE_PRUNE_MS = 31L * 24 * 60 * 60 * 1000

    private val mutex = Mutex()

    @Volatile
    private var cache: JSONObject? = null

    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    /**
     * Load once and cache the result.
     * Load failures degrade to a fresh empty state.
     */
    private fun load(ctx: Context): JSONObject {
        // Once set, the cache is returned as is and the file is never reread, so every change must
        // go through this object. Callers must hold the mutex, because load and persist take no
        // lock of their own.
        val c = cache
        if (c != null) return c
        val loaded = runCatching {
            val f = file(ctx)
            if (f.exists()) JSONObject(f.readText()) else JSONObject()
        }.getOrDefault(JSONObject())
        // The cache is set even when reading failed, so the next persist overwrites an unreadable
        // file with the fresh empty state.
        cache = loaded
        return loaded
    }

    private fun persist(ctx: Context) {
        val json = cache ?: return
        // Write errors are swallowed, so the in-memory cache can then hold changes the file lacks.
        runCatching {
            val target = file(ctx)
            // The data is written to a temp file first and then renamed over the target, so a
            // crash mid-write leaves the old file intact. Copying is the fallback when the rename
            // fails.
            val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
            tmp.writeText(json.toString())
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
        }
    }

    /**
     * A null array yields an empty set, and blank entries are dropped.
     */
    private fun JSONArray?.stringSet(): Set<String> =
        if (this == null) emptySet()
        else buildSet { for (i in 0 until length()) optString(i).takeIf { s -> s.isNotBlank() }?.let { add(it) } }

    /** Record msgId as a pending delete for chatId. */
    suspend fun addPendingDelete(ctx: Context, chatId: String, msgId: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val pending = root.optJSONObject(KEY_PENDING) ?: JSONObject()
                val ids = pending.optJSONArray(chatId).stringSet().toMutableSet()
                // A duplicate msgId leaves the set unchanged and skips the write.
                if (ids.add(msgId)) {
                    pending.put(chatId, JSONArray(ids))
                    root.put(KEY_PENDING, pending)
                    persist(ctx)
                }
            }
        }
    }

    /** Remove msgId from chatId's pending deletes; the chat entry goes once it is empty. */
    suspend fun clearPendingDelete(ctx: Context, chatId: String, msgId: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                // If no pending deletes were ever stored, there is nothing to clear and nothing is
                // written.
                val pending = root.optJSONObject(KEY_PENDING) ?: return@runCatching
                val ids = pending.optJSONArray(chatId).stringSet().toMutableSet()
                if (ids.remove(msgId)) {
                    if (ids.isEmpty()) pending.remove(chatId) else pending.put(chatId, JSONArray(ids))
                    root.put(KEY_PENDING, pending)
                    persist(ctx)
                }
            }
        }
    }

    /** chatId -> outstanding pending-delete msgIds (chats with none are left out). */
    suspend fun allPendingDeletes(ctx: Context): Map<String, Set<String>> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val pending = load(ctx).optJSONObject(KEY_PENDING) ?: return@runCatching emptyMap()
                buildMap {
                    for (chatId in pending.keys()) {
                        val ids = pending.optJSONArray(chatId).stringSet()
                        // Chats whose array is empty or holds only blanks are left out.
                        if (ids.isNotEmpty()) put(chatId, ids)
                    }
                }
            }.getOrDefault(emptyMap())
        }
    }

    /** Remember a tombstoned id; prunes expired tombstones while the map is loaded anyway. */
    suspend fun noteTombstone(ctx: Context, msgId: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val tombs = root.optJSONObject(KEY_TOMBSTONES) ?: JSONObject()
                val cutoff = System.currentTimeMillis() - TOMBSTONE_PRUNE_MS
                // The keys are copied to a list first, so entries can be removed without
                // disturbing the live key iterator. A missing or non-numeric time reads as 0 and
                // is always pruned.
                for (id in tombs.keys().asSequence().toList()) {
                    if (tombs.optLong(id, 0L) < cutoff) tombs.remove(id)
                }
                tombs.put(msgId, System.currentTimeMillis())
                root.put(KEY_TOMBSTONES, tombs)
                persist(ctx)
            }
        }
    }

    /** True if msgId was tombstoned within the prune window. */
    suspend fun isTombstoned(ctx: Context, msgId: String): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val tombs = load(ctx).optJSONObject(KEY_TOMBSTONES) ?: return@runCatching false
                // Expired entries are only removed by noteTombstone, so this check applies the
                // window itself. An entry exactly at the cutoff counts as expired.
                tombs.has(msgId) && tombs.optLong(msgId, 0L) > System.currentTimeMillis() - TOMBSTONE_PRUNE_MS
            }.getOrDefault(false)
        }
    }

    /** Union newly observed acks into those already stored for msgId. */
    suspend fun noteAcks(ctx: Context, msgId: String, ackedBy: Set<String>): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val watch = root.optJSONObject(KEY_ACK_WATCH) ?: JSONObject()
                val have = watch.optJSONArray(msgId).stringSet()
                val merged = have + ackedBy
                // The file is only written when ackedBy adds at least one new id.
                if (merged != have) {
                    watch.put(msgId, JSONArray(merged))
                    root.put(KEY_ACK_WATCH, watch)
                    persist(ctx)
                }
            }
        }
    }

    suspend fun acksFor(ctx: Context, msgId: String): Set<String> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                load(ctx).optJSONObject(KEY_ACK_WATCH)?.optJSONArray(msgId).stringSet()
            }.getOrDefault(emptySet())
        }
    }

    /** Stamp the latest resend time for msgId. */
    suspend fun noteResent(ctx: Context, msgId: String, atMillis: Long): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val map = root.optJSONObject(KEY_RESENT) ?: JSONObject()
                map.put(msgId, atMillis)
                root.put(KEY_RESENT, map)
                persist(ctx)
            }
        }
    }

    /**
     * Returns 0 when msgId was never stamped.
     */
    suspend fun resentAt(ctx: Context, msgId: String): Long = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching { load(ctx).optJSONObject(KEY_RESENT)?.optLong(msgId, 0L) ?: 0L }.getOrDefault(0L)
        }
    }

    /** Record the outcome of the last drain for chatId. */
    suspend fun recordDrain(ctx: Context, chatId: String, inFlight: Int, staleDeleted: Int): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val map = root.optJSONObject(KEY_MIGRATION) ?: JSONObject()
                // Each drain replaces the chat's previous record.
                map.put(
                    chatId,
                    JSONObject()
                        .put("drainedAt", System.currentTimeMillis())
                        .put("inFlight", inFlight)
                        .put("staleDeleted", staleDeleted)
                )
                root.put(KEY_MIGRATION, map)
                persist(ctx)
            }
        }
    }

    /** Wipe everything. */
    suspend fun clearAll(ctx: Context): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Dropping the cache makes the next load reread from disk. If the delete fails, the
            // old file is loaded again.
            cache = null
            runCatching { file(ctx).delete() }
        }
    }
}
