package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Persists a whole batch of messages for [chatId] in one transaction. Rows are
// stored as server-confirmed (pending=0) except those whose id is in
// [pendingIds], which are stored as pending. Failures are swallowed.
internal suspend fun upsertAll(ctx: Context, items: List<MessageItem>, pendingIds: Set<String>, chatId: String) {
    withContext(Dispatchers.IO) {
        try {
            // Skip the write when the store isn't open.
            val d = MessageStore.db(ctx) ?: return@withContext
            d.beginTransaction()
            // If any insert throws, the transaction is never marked successful, so endTransaction
            // rolls back the whole batch.
            try { items.forEach { MessageStore.insertRow(d, chatId, it, if (it.id in pendingIds) MessageStore.SEND_SENDING else MessageStore.SEND_NORMAL) }; d.setTransactionSuccessful() }
            finally { d.endTransaction() }
            // Reached only after a committed batch. A rollback or missing store skips it.
            MessageStore.bump()
        } catch (_: Throwable) {}
    }
}
