package app.sendi.chat

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Checkpoints the WAL into the main DB file, then copies message_store.db to
// [dest]. Returns false when the store isn't open, the checkpoint fails, the
// source file is missing or empty, or the copy fails or comes out empty.
internal suspend fun snapshotDatabase(ctx: Context, dest: File): Boolean = withContext(Dispatchers.IO) {
    try {
        val d = MessageStore.db(ctx) ?: return@withContext false
        // FULL (not PASSIVE): fold the -wal into the main file, so the copy
        // below is self-contained. The pragma returns a row (busy, log, checkpointed), so it
        // runs as a query; a busy checkpoint left frames in the -wal and fails the snapshot.
        if (d.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() && it.getInt(0) != 0 }) {
            return@withContext false
        }
        val src = ctx.applicationContext.getDatabasePath("message_store.db")
        if (!src.exists() || src.length() == 0L) return@withContext false
        // Creates missing parent folders, since opening the output stream would otherwise throw
        // and the snapshot would return false.
        dest.parentFile?.mkdirs()
        src.inputStream().buffered().use { input ->
            dest.outputStream().buffered().use { output -> input.copyTo(output) }
        }
        dest.exists() && dest.length() > 0
    } catch (e: Throwable) {
        false
    }
}
