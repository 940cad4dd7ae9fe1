package app.sendi.chat

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Checkpoints the WAL into the main DB file, then copies message_store.db to
// [dest]. Returns false when the store isn't open, the source file is missing
// or empty, or the copy fails or comes out empty.
internal suspend fun snapshotDatabase(ctx: Context, dest: File): Boolean = withContext(Dispatchers.IO) {
    try {
        val d = MessageStore.db(ctx) ?: return@withContext false
        // FULL (not PASSIVE): fold the -wal into the main file, so the copy
        // below is self-contained.
        runCatching { d.execSQL("PRAGMA wal_checkpoint(FULL)") }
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
