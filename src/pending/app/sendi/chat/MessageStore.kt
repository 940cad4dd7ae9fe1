package app.sendi.chat

import android.content.ContentValues
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.Date

object MessageStore {
    suspend fun applyTombstone(ctx: Context, chatId: String, msgId: String) = withContext(Dispatchers.IO) {
        try {
            val d = db(ctx) ?: return@withContext
            val v = ContentValues().apply {
                // The row is kept as a tombstone, with its text, images and snippet cleared.
                put("deletedForAll", 1); put("text", ""); putNull("imgB64"); putNull("thumbB64"); put("statusSnippet", "")
            }
            val c = d.update("messages", v, "chatId = ? AND msgId = ?", arrayOf(chatId, msgId))
            // Listeners are notified only when a matching row existed.
            if (c > 0) bump()
        } catch (_: Throwable) {}
    }

    suspend fun clearAll(ctx: Context) = withContext(Dispatchers.IO) {
        // The helper is closed and cleared before its database file is deleted.
        try { helper?.close() } catch (_: Throwable) {}
        helper = null
        try { ctx.applicationContext.deleteDatabase("message_store.db") } catch (_: Throwable) {}
        // This notifies even if closing or deleting the database failed.
        bump()
    }

    suspend fun countMessages(ctx: Context): Int = withContext(Dispatchers.IO) {
        try {
            val d = db(ctx) ?: return@withContext 0
            // Any error or a missing database yields 0.
            d.rawQuery("SELECT COUNT(*) FROM messages", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        } catch (_: Throwable) { 0 }
    }

    suspend fun deleteRow(ctx: Context, chatId: String, msgId: String) = withContext(Dispatchers.IO) {
        try {
            val d = db(ctx) ?: return@withContext
            d.delete("messages", "chatId = ? AND msgId = ?", arrayOf(chatId, msgId))
            bump()
        } catch (_: Throwable) {}
    }

    suspend fun deleteRowById(ctx: Context, msgId: String) = withContext(Dispatchers.IO) {
        try {
            val d = db(ctx) ?: return@withContext
            // This matches msgId in every chat, not just one.
            d.delete("messages", "msgId = ?", arrayOf(msgId))
            bump()
        } catch (_: Throwable) {}
    }

    suspend fun deleteUpTo(ctx: Context, chatId: String, cutoffMillis: Long) = withContext(Dispatchers.IO) {
        try {
            val d = db(ctx) ?: return@withContext
            // Only rows in send state 0 are removed; rows in other send states stay regardless of
            // age. The cutoff is inclusive.
            d.delete("messages", "chatId = ? AND sendState = ? AND createdAtMillis <= ?",
                arrayOf(chatId, "0", cutoffMillis.toString()))
            bump()
        } catch (_: Throwable) {}
    }

    // Moves queued JSON files from the old outbox directory into the database as failed sends.
    suspend fun drainLegacyOutbox(ctx: Context, myUid: String) = withContext(Dispatchers.IO) {
        try {
            val dir = File(ctx.filesDir, "outbox")
            // listFiles returns null when the outbox directory is missing or unreadable, so
            // nothing is imported in that case.
            val files = dir.listFiles { f -> f.extension == "json" } ?: return@withContext
            if (files.isEmpty()) return@withContext
            val d = db(ctx) ?: return@withContext
            var imported = 0
            // Files are imported in file-name order, so repeated runs insert them in the same
            // order.
            for (f in files.sortedBy { it.name }) {
                try {
                    val obj = JSONObject(f.readText())
                    val chatId = obj.optString("chatId")
                    val img = obj.optString("imgB64").takeIf { it.isNotBlank() }
                    // An entry without a chatId is skipped, but its file is still deleted below.
                    if (!chatId.isBlank()) {
                        val item = MessageItem(
                            id = f.nameWithoutExtension, senderId = myUid,
                            kind = if (img != null) "image" else "text",
                            text = obj.optString("text"), imgB64 = img,
                            thumbB64 = obj.optString("thumbB64").takeIf { it.isNotBlank() },
                            createdAt = obj.optLong("createdAtMillis").takeIf { it > 0 }?.let { Date(it) },
                            replyToId = obj.optString("replyToId").takeIf { it.isNotBlank() },
                            replyToSenderId = obj.optString("replyToSenderId"),
                            replyToThumbB64 = obj.optString("replyToThumbB64").takeIf { it.isNotBlank() }
                        )
                        insertRow(d, chatId, item, 2)
                        imported++
                    }
                } catch (_: Throwable) {}
                // The file is removed even when it could not be imported.
                try { f.delete() } catch (_: Throwable) {}
            }
            if (imported > 0) bump()
        } catch (_: Throwable) {}
    }

    // Rows still in send state 1 are marked as state 2 (failed).
    suspend fun init(ctx: Context) = withContext(Dispatchers.IO) {
        try {
            val d = db(ctx) ?: return@withContext
            val v = ContentValues().apply { put("sendState", 2) }
            d.update("messages", v, "sendState = ?", arrayOf("1"))
            bump()
        } catch (_: Throwable) {}
    }

}
