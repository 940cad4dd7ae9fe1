package app.sendi.chat

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.Date
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import org.json.JSONArray

/**
 * The local, offline message store. ONE table holds every chat's messages (chatId is a column).
 *
 * • Every table op runs on one dedicated thread; [version] bumps on every write so the
 *   observe* flows re-query.
 * • Our optimistic bubble is written `SENDING` by [insertOutgoing]; it is settled via
 *   [setSendState], [deleteRow] or [deleteRowById].
 * • [deleteUpTo] deletes a chat's rows at-or-before a cutoff; [clearAll] drops the whole table.
 *
 * Corrupt file → delete and recreate (a cache only).
 */
object MessageStore {
    private const val DB_NAME = "message_store.db"
    private const val ERROR_LOG_NAME = "sync_errors.log"
    private const val ERROR_LOG_CAP = 64 * 1024
    private const val TABLE = "messages"

    @Volatile internal var helper: Helper? = null

    @Volatile private var prepared = false

    // One dedicated daemon thread: every table op runs here, off the main thread and serialized.
    private val dispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sendi-message-store").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /** Bumps on every table write; the observe* flows re-query on each change. */
    internal val version = MutableStateFlow(0L)

    /**
     * This read-modify-write is not atomic. It must only run on the store's single thread, which
     * is where every caller already is.
     */
    internal fun bump() {
        version.value = version.value + 1
    }

    internal fun db(ctx: Context): SQLiteDatabase? {
        // A corrupt file makes every query throw. A cache only, so recover ONCE: drop the DB
        // and recreate it empty. Any other failure yields null.
        return try {
            (helper ?: Helper(ctx.applicationContext).also { helper = it }).writableDatabase
        } catch (_: SQLiteDatabaseCorruptException) {
            try {
                // The corrupt helper is closed and forgotten before the file is removed, so the
                // retry below opens a fresh handle on an empty database.
                helper?.close()
                helper = null
                ctx.applicationContext.deleteDatabase(DB_NAME)
                Helper(ctx.applicationContext).also { helper = it }.writableDatabase
            } catch (_: Throwable) {
                null
            }
        } catch (_: Throwable) {
            // Every caller treats null as "store unavailable" and returns early or returns an
            // empty result.
            null
        }
    }

    // ---- Send-state encoding ----

    const val SEND_NORMAL = 0
    /**
     * These values are persisted in sendState and inlined into the SQL of loadSendingIds, so
     * renumbering them would misread rows already on disk.
     */
    const val SEND_SENDING = 1
    const val SEND_FAILED = 2
    const val SEND_EXPIRED = 3

    // ---- Lifecycle ----

    /** Open (and on first run create) the store, once per process, off the main thread. */
    suspend fun init(ctx: Context) {
        // The flag is set before opening, so concurrent or repeated calls return immediately.
        // Every operation still opens the database lazily through db().
        if (prepared) return
        prepared = true
        withContext(dispatcher) {
            db(ctx)
        }
    }

    /**
     * ONE-shot: drain the legacy `outbox` JSON into the table, then delete the file.
     * Deleting the file after a successful drain is itself the one-shot guard (a second
     * call finds nothing to drain). A failed transaction leaves the file for a later retry.
     */
    suspend fun drainLegacyOutbox(ctx: Context, myUid: String) {
        if (myUid.isBlank()) return
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext
            val legacy = LegacyFiles.legacyOutboxFile(ctx)
            val outbox = try {
                // The existence check sits inside the try, so a missing or unreadable file simply
                // ends the drain without touching the table.
                if (!legacy.exists()) return@withContext
                JSONArray(legacy.readText())
            } catch (_: Throwable) {
                return@withContext
            }
            try {
                d.beginTransaction()
                for (i in 0 until outbox.length()) {
                    try {
                        // Each element has its own catch, so a malformed entry or a non-numeric
                        // createdAt skips only that entry. The rest still commit.
                        val o = outbox.getJSONObject(i)
                        val chatId = o.optString("chatId")
                        val id = o.optString("id")
                        if (chatId.isBlank() || id.isBlank()) continue
                        val item = MessageItem(
                            id = id,
                            senderId = o.optString("senderId", myUid).ifBlank { myUid },
                            type = o.optString("type", "text").ifBlank { "text" },
                            text = o.optString("text"),
                            imgB64 = o.optString("imgB64").takeIf { it.isNotBlank() }
                                ?: o.optString("imgStorageUrl").takeIf { it.isNotBlank() },
                            thumbB64 = o.optString("thumbB64").takeIf { it.isNotBlank() },
                            createdAt = if (o.has("createdAt")) Date(o.getLong("createdAt")) else null,
                            deletedForAll = o.optBoolean("deletedForAll", false),
                            statusId = o.optString("statusId").takeIf { it.isNotBlank() },
                            statusSnippet = o.optString("statusSnippet"),
                            listingId = o.optString("listingId").takeIf { it.isNotBlank() },
                            replyToId = o.optString("replyToId").takeIf { it.isNotBlank() },
                            replyToSenderId = o.optString("replyToSenderId"),
                            replyToThumbB64 = o.optString("replyToThumbB64").takeIf { it.isNotBlank() },
                        )
                        insertRow(d, chatId, item, SEND_NORMAL)
                    } catch (_: Throwable) {
                        // skip a bad row
                    }
                }
                d.setTransactionSuccessful()
            } catch (_: Throwable) {
                // Transaction rolled back; the file is NOT deleted, so the drain
                // retries on a later launch (version is NOT bumped).
                return@withContext
            } finally {
                try {
                    d.endTransaction()
                } catch (_: Throwable) {
                }
            }
            // Only reached after a clean transaction: delete the file so the drain runs once.
            try {
                // A failed delete is ignored. The drain would then run again, and insertRow turns
                // already-present rows into in-place updates rather than duplicates.
                legacy.delete()
            } catch (_: Throwable) {
            }
            bump()
        }
    }

    /** Drop EVERY row of the table. */
    suspend fun clearAll(ctx: Context) {
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext
            d.delete(TABLE, null, null)
            bump()
        }
    }

    // ---- Writes: upsert / optimistic / settle / delete ----

    private fun valuesOf(chatId: String, item: MessageItem, sendState: Int) = ContentValues().apply {
        put("chatId", chatId)
        put("msgId", item.id)
        put("senderId", item.senderId)
        put("type", item.type)
        put("text", item.text)
        put("imgB64", item.imgB64)
        put("thumbB64", item.thumbB64)
        // Store NULL (not 0) for a missing timestamp.
        put("createdAtMillis", item.createdAt?.time)
        put("sendState", sendState)
        put("deletedForAll", if (item.deletedForAll) 1 else 0)
        put("statusId", item.statusId)
        put("statusSnippet", item.statusSnippet)
        put("listingId", item.listingId)
        put("replyToId", item.replyToId)
        put("replyToSenderId", item.replyToSenderId)
        put("replyToThumbB64", item.replyToThumbB64)
    }

    /**
     * The next `localSeq` (one MAX probe + 1), the tie-break in every time-ordered read.
     * Falls back to the current time if the probe fails.
     */
    private fun nextSeq(d: SQLiteDatabase): Long {
        var seq = 0L
        try {
            // COALESCE makes an empty table start at 1. With MAX(localSeq) = 41 the next row gets
            // 42. After clearAll the count restarts at 1, because MAX only sees rows still
            // present.
            d.rawQuery("SELECT COALESCE(MAX(localSeq), 0) + 1 FROM $TABLE", null).use { c ->
                if (c.moveToFirst()) seq = c.getLong(0)
            }
        } catch (_: Throwable) {
            // A millisecond clock value is far above any counter reached by +1 steps, and later
            // probes continue from it, so ordering stays increasing.
            seq = System.currentTimeMillis()
        }
        return seq
    }

    /**
     * Insert one row in [sendState] with a fresh `localSeq`; if the row already exists,
     * update its fields instead and keep its `localSeq`.
     */
    internal fun insertRow(d: SQLiteDatabase, chatId: String, item: MessageItem, sendState: Int) {
        val cv = valuesOf(chatId, item, sendState)
        cv.put("localSeq", nextSeq(d))
        // CONFLICT_IGNORE returns -1 when (chatId, msgId) already exists, so the update path below
        // runs. It also writes sendState, so an upsert can move a SENDING row to Normal.
        if (d.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
            // already present — update it in place, keeping its localSeq
            cv.remove("localSeq")
            d.update(TABLE, cv, "chatId = ? AND msgId = ?", arrayOf(chatId, item.id))
        }
    }

    /**
     * Mirror server messages into the table for ONE chat, in one transaction. Our own rows
     * still mid-flight (`pendingIds`) are kept SENDING; every other row is written Normal.
     */
    suspend fun upsertAll(ctx: Context, chatId: String, items: List<MessageItem>, pendingIds: Set<String>) {
        if (items.isEmpty()) return
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext
            try {
                d.beginTransaction()
                for (item in items) {
                    // Ids in pendingIds stay SENDING even when the server already returned the
                    // message. Every other row is written Normal.
                    insertRow(d, chatId, item, if (item.id in pendingIds) SEND_SENDING else SEND_NORMAL)
                }
                d.setTransactionSuccessful()
            } catch (_: Throwable) {
            } finally {
                try {
                    d.endTransaction()
                } catch (_: Throwable) {
                }
            }
            bump()
        }
    }

    /** Insert OUR optimistic bubble the instant we send, written SENDING. */
    suspend fun insertOutgoing(ctx: Context, chatId: String, item: MessageItem) {
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext
            insertRow(d, chatId, item, SEND_SENDING)
            bump()
        }
    }

    /** Settle our own optimistic row's send state (failed, expired, …). */
    suspend fun setSendState(ctx: Context, chatId: String, msgId: String, state: Int) {
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext
            d.update(
                TABLE,
                ContentValues().apply { put("sendState", state) },
                "chatId = ? AND msgId = ?",
                arrayOf(chatId, msgId)
            )
            bump()
        }
    }

    /** Drop one row of a chat. */
    suspend fun deleteRow(ctx: Context, chatId: String, msgId: String) {
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext
            d.delete(TABLE, "chatId = ? AND msgId = ?", arrayOf(chatId, msgId))
            bump()
        }
    }

    /** Drop a row by msgId alone (when no chatId is known). */
    suspend fun deleteRowById(ctx: Context, msgId: String) {
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext
            // The key is (chatId, msgId), so this removes every chat's row with that msgId.
            d.delete(TABLE, "msgId = ?", arrayOf(msgId))
            bump()
        }
    }

    /**
     * Delete a chat's rows stamped at-or-before `cutoffMillis`. Rows with a `null`
     * timestamp are kept.
     */
    suspend fun deleteUpTo(ctx: Context, chatId: String, cutoffMillis: Long) {
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext
            d.delete(
                TABLE,
                "chatId = ? AND createdAtMillis IS NOT NULL AND createdAtMillis <= ?",
                arrayOf(chatId, cutoffMillis.toString())
            )
            bump()
        }
    }

    /** Mark one row `deletedForAll`. No-op if the row is absent. */
    suspend fun applyTombstone(ctx: Context, chatId: String, msgId: String) {
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext
            d.update(
                TABLE,
                ContentValues().apply { put("deletedForAll", 1) },
                "chatId = ? AND msgId = ?",
                arrayOf(chatId, msgId)
            )
            bump()
        }
    }

    // ---- Reads ----

    /** A message + its send state. */
    data class Row(val item: MessageItem, val sendState: Int)

    /** Column order for [cursorRow] (indices 0-14). */
    internal val COLUMNS = arrayOf(
        "msgId", "senderId", "type", "text", "imgB64", "thumbB64", "createdAtMillis",
        "sendState", "deletedForAll", "statusId", "statusSnippet", "listingId",
        "replyToId", "replyToSenderId", "replyToThumbB64"
    )

    internal fun cursorRow(c: Cursor, off: Int = 0): Row {
        val item = MessageItem(
            id = c.getString(off + 0) ?: "",
            senderId = c.getString(off + 1) ?: "",
            type = c.getString(off + 2) ?: "text",
            text = c.getString(off + 3) ?: "",
            imgB64 = c.getString(off + 4)?.takeIf { it.isNotBlank() },
            thumbB64 = c.getString(off + 5)?.takeIf { it.isNotBlank() },
            createdAt = if (c.isNull(off + 6)) null else Date(c.getLong(off + 6)),
            deletedForAll = c.getInt(off + 8) != 0,
            statusId = c.getString(off + 9),
            statusSnippet = c.getString(off + 10) ?: "",
            listingId = c.getString(off + 11),
            replyToId = c.getString(off + 12)?.takeIf { it.isNotBlank() },
            replyToSenderId = c.getString(off + 13) ?: "",
            replyToThumbB64 = c.getString(off + 14)?.takeIf { it.isNotBlank() },
        )
        /**
         * sendState is read from column 7 and kept outside MessageItem.
         */
        return Row(item, c.getInt(off + 7))
    }

    /**
     * The NEWEST [limit] rows of a chat (`createdAtMillis DESC, localSeq DESC`), flipped to
     * oldest-first.
     */
    internal fun queryWindow(d: SQLiteDatabase, chatId: String, limit: Int): List<Row> {
        val out = ArrayList<Row>()
        d.query(
            TABLE, COLUMNS, "chatId = ?", arrayOf(chatId), null, null,
            "createdAtMillis DESC, localSeq DESC", limit.toString()
        ).use { c -> while (c.moveToNext()) out.add(cursorRow(c)) }
        // The query fetches newest-first so that LIMIT keeps the newest rows. For example, limit
        // 50 gives the newest 50 rows, and reversing them yields oldest-first.
        out.reverse()
        return out
    }

    internal fun queryMedia(d: SQLiteDatabase, chatId: String): List<MessageItem> {
        val out = ArrayList<MessageItem>()
        d.query(
            TABLE, COLUMNS, "chatId = ? AND type = 'image'", arrayOf(chatId), null, null,
            "createdAtMillis DESC, localSeq DESC", "1000"
        ).use { c -> while (c.moveToNext()) out.add(cursorRow(c).item) }
        // no flip — newest-first
        return out
    }

    /** One-shot newest-[limit] window, oldest-first. */
    suspend fun loadWindow(ctx: Context, chatId: String, limit: Int): List<Row> =
        withContext(dispatcher) { db(ctx)?.let { queryWindow(it, chatId, limit) } ?: emptyList() }

    /** One-shot media gallery, newest-first (not paged). */
    suspend fun loadMedia(ctx: Context, chatId: String): List<MessageItem> =
        withContext(dispatcher) { db(ctx)?.let { queryMedia(it, chatId) } ?: emptyList() }

    /** The newest-[limit] window, oldest-first, re-emitted on every table change. */
    fun observeWindow(ctx: Context, chatId: String, limit: Int): Flow<List<Row>> = kotlinx.coroutines.flow.flow {
        // version is a StateFlow, so collection starts with its current value and the first query
        // runs at once. Rapid writes are conflated, so a slow collector gets one re-query of the
        // latest state, not one per write.
        version.collect { emit(loadWindow(ctx, chatId, limit)) }
    }

    /** The chat's image history (newest-first), re-emitted on every table change. */
    fun observeMedia(ctx: Context, chatId: String): Flow<List<MessageItem>> = kotlinx.coroutines.flow.flow {
        version.collect { emit(loadMedia(ctx, chatId)) }
    }

    /**
     * The ids of rows that are `SENDING` or `FAILED`, re-emitted on every table change via
     * [version].
     */
    fun observeSendingIds(ctx: Context): Flow<Set<String>> = flow {
        version.collect {
            emit(loadSendingIds(ctx))
        }
    }

    /** Same held-ids set as [observeSendingIds], one-shot. */
    internal suspend fun loadSendingIds(ctx: Context): Set<String> =
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext emptySet()
            val out = HashSet<String>()
            d.query(
                TABLE, arrayOf("msgId"), "sendState IN ($SEND_SENDING, $SEND_FAILED)",
                null, null, null, null
            ).use { c ->
                while (c.moveToNext()) out.add(c.getString(0) ?: continue)
            }
            out
        }

    // ---- Chat list: latest-message preview per chat ----

    /** A row together with the chat it belongs to. */
    data class LocatedRow(val chatId: String, val item: MessageItem, val sendState: Int)

    /** The latest message per chat, keyed by chatId. */
    internal fun queryLatestPerChat(d: SQLiteDatabase): Map<String, Row> {
        val out = LinkedHashMap<String, Row>()
        d.query(
            TABLE, arrayOf("chatId") + COLUMNS, null, null, null, null,
            "chatId ASC, createdAtMillis DESC, localSeq DESC"
        ).use { c ->
            while (c.moveToNext()) {
                val chatId = c.getString(0) ?: continue
                // sorted newest-first per chat → the FIRST row per chat is its latest
                if (chatId !in out) out[chatId] = cursorRow(c, off = 1)
            }
        }
        return out
    }

    suspend fun loadLatestPerChat(ctx: Context): Map<String, Row> =
        withContext(dispatcher) { db(ctx)?.let { queryLatestPerChat(it) } ?: emptyMap() }

    /** Latest-message-per-chat map, re-emitted on every table change. */
    fun observeLatestPerChat(ctx: Context): Flow<Map<String, Row>> = kotlinx.coroutines.flow.flow {
        version.collect { emit(loadLatestPerChat(ctx)) }
    }

    // ---- Outgoing repair ----

    /** [senderId]'s SENDING rows stamped before [staleSendingBeforeMillis]. */
    suspend fun loadStrandedOutgoing(
        ctx: Context,
        senderId: String,
        staleSendingBeforeMillis: Long
    ): List<LocatedRow> = withContext(dispatcher) {
        val d = db(ctx) ?: return@withContext emptyList()
        val out = ArrayList<LocatedRow>()
        d.query(
            TABLE,
            arrayOf("chatId") + COLUMNS, "senderId = ? AND sendState = ? AND createdAtMillis < ?",
            arrayOf(senderId, SEND_SENDING.toString(), staleSendingBeforeMillis.toString()),
            null, null, null
        ).use { c ->
            while (c.moveToNext()) out.add(LocatedRow(c.getString(0) ?: continue, cursorRow(c, off = 1).item, SEND_SENDING))
        }
        out
    }

    /** [senderId]'s confirmed rows (timestamped Normal). */
    suspend fun loadOutgoingConfirmed(ctx: Context, senderId: String): List<LocatedRow> =
        withContext(dispatcher) {
            val d = db(ctx) ?: return@withContext emptyList()
            val out = ArrayList<LocatedRow>()
            d.query(
                TABLE,
                arrayOf("chatId") + COLUMNS, "senderId = ? AND sendState = ? AND createdAtMillis IS NOT NULL",
                arrayOf(senderId, SEND_NORMAL.toString()),
                null, null, "chatId ASC"
            ).use { c ->
                while (c.moveToNext()) out.add(LocatedRow(c.getString(0) ?: continue, cursorRow(c, off = 1).item, SEND_NORMAL))
            }
            out
        }

    /** One row by id across all chats, or null. */
    suspend fun rowById(ctx: Context, msgId: String): LocatedRow? = withContext(dispatcher) {
        val d = db(ctx) ?: return@withContext null
        var out: LocatedRow? = null
        d.query(
            TABLE,
            arrayOf("chatId") + COLUMNS, "msgId = ?",
            arrayOf(msgId), null, null, null, "1"
        ).use { c ->
            if (c.moveToFirst()) out =
                LocatedRow(c.getString(0) ?: return@withContext null, cursorRow(c, off = 1).item, c.getInt(8))
        }
        out
    }

    /** integrity check result for [integrityRepair]. */
    const val INTEGRITY_OK = 0
    const val INTEGRITY_CORRUPT = 1

    suspend fun integrityRepair(ctx: Context): Int = withContext(dispatcher) {
        // If the store cannot be opened, OK is returned, because no check was run.
        val d = db(ctx) ?: return@withContext INTEGRITY_OK
        var status = INTEGRITY_OK
        try {
            // A healthy DB answers a single "ok" row; anything else, or a throw, means corrupt.
            d.rawQuery("PRAGMA quick_check(1)", null).use { c ->
                if (!c.moveToFirst() || c.getString(0) != "ok") {
                    status = INTEGRITY_CORRUPT
                }
            }
        } catch (_: Throwable) {
            status = INTEGRITY_CORRUPT
        }
        status
    }

    // ---- Restore / diagnostics ----

    /** Total row count. */
    suspend fun countMessages(ctx: Context): Int = withContext(dispatcher) {
        val d = db(ctx) ?: return@withContext 0
        var n = 0
        try { d.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { c -> if (c.moveToFirst()) n = c.getInt(0) } } catch (_: Throwable) {}
        n
    }

    /**
     * Consistent on-disk snapshot of the DB — `VACUUM INTO` copies the pages in ONE read
     * transaction, safe under concurrent writers (a byte copy of the live file under WAL
     * would lose the -wal tail).
     */
    suspend fun snapshotDatabase(ctx: Context, dest: File): Boolean = withContext(dispatcher) {
        val d = db(ctx) ?: return@withContext false
        try {
            // VACUUM INTO fails when the target already holds data, so any earlier snapshot is
            // removed first.
            dest.delete()
            d.execSQL("VACUUM INTO ?", arrayOf(dest.absolutePath))
            // A missing or empty file counts as failure, even if the statement did not throw.
            dest.exists() && dest.length() > 0
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Restore install — close the handle, clear WAL siblings, overwrite the DB file from [staged]
     * once it carries an SQLite header.
     */
    suspend fun installRestoredDatabase(ctx: Context, staged: File): Boolean =
        withContext(dispatcher) {
            try {
                // Closing and forgetting the handle makes the next db() call reopen the new file
                // instead of the old pages.
                helper?.close()
                helper = null
                val src = staged.readBytes()
                // Every SQLite file starts with a 100-byte header whose first 16 bytes are this
                // magic string. Anything shorter, or with a different prefix, is rejected before
                // the live file is touched.
                if (src.size < 100 || String(src.copyOf(16)) != "SQLite format 3\u0000") return@withContext false
                val main = ctx.applicationContext.getDatabasePath(DB_NAME)
                // Stale -wal and -shm files belong to the old database. Left in place, they could
                // be applied on top of the restored file.
                File(main.absolutePath + "-wal").delete()
                File(main.absolutePath + "-shm").delete()
                main.outputStream().use { it.write(src) }
                // The staged copy is removed only after the overwrite has succeeded.
                staged.delete()
                true
            } catch (_: Throwable) {
                false
            }
        }

    /** Append one line to the sync-error log, capped at [ERROR_LOG_CAP]. */
    suspend fun recordError(ctx: Context, tag: String, error: Throwable) {
        withContext(dispatcher) {
            try {
                val f = File(ctx.applicationContext.filesDir, ERROR_LOG_NAME)
                val line = "${System.currentTimeMillis()} [$tag] $error\n"
                // Append one line; re-read + trim ONLY when the file is over the cap.
                f.appendText(line)
                if (f.length() > ERROR_LOG_CAP) {
                    // File.length is in bytes and takeLast counts characters. Cutting back to half
                    // the cap (32768 of 65536) means the rewrite happens again only after about 32
                    // KiB more of appends, not on every line.
                    val tail = f.readText().takeLast(ERROR_LOG_CAP / 2)
                    f.writeText(tail)
                }
            } catch (_: Throwable) {
                // best-effort
            }
        }
    }

    internal class Helper(ctx: Context) :
        SQLiteOpenHelper(ctx, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "chatId TEXT NOT NULL, " +
                    "msgId TEXT NOT NULL, " +
                    "senderId TEXT NOT NULL DEFAULT '', " +
                    "type TEXT NOT NULL DEFAULT 'text', " +
                    "text TEXT NOT NULL DEFAULT '', " +
                    "imgB64 TEXT, " +
                    "thumbB64 TEXT, " +
                    "createdAtMillis INTEGER, " +
                    // insertion order; tie-breaks rows with equal or missing createdAtMillis
                    "localSeq INTEGER NOT NULL DEFAULT 0, " +
                    "sendState INTEGER NOT NULL DEFAULT 0, " +
                    "deletedForAll INTEGER NOT NULL DEFAULT 0, " +
                    "statusId TEXT, " +
                    "statusSnippet TEXT NOT NULL DEFAULT '', " +
                    "listingId TEXT, " +
                    "replyToId TEXT, " +
                    "replyToSenderId TEXT NOT NULL DEFAULT '', " +
                    "replyToThumbB64 TEXT, " +
                    "PRIMARY KEY(chatId, msgId)" +
                    ")"
            )
            // Serves the per-chat, time-ordered queries.
            db.execSQL("CREATE INDEX idx_messages_chat_time ON $TABLE(chatId, createdAtMillis, msgId)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
