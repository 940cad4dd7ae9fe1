/*
 * Replaces the live database with a staged copy. It closes and drops the open helper, deletes the
 * old file and its side files, then copies the staged bytes, and succeeds only if the copied size
 * matches.
 */
package app.sendi.chat

import android.content.Context
import java.io.File

/**
 * Install a staged backup file as the live database. Returns true on success.
 */
internal suspend fun MessageStore.installRestoredDatabase(
    staged: File,
    ctx: Context,
): Boolean {
    return try {
        if (!staged.exists() || staged.length() == 0L) return false
        try {
            helper?.close()
        } catch (_: Throwable) {
        }
        helper = null
        val target = ctx.applicationContext.getDatabasePath("message_store.db")
        target.parentFile?.mkdirs()
        // Removing leftover -wal, -shm and -journal files keeps SQLite from applying stale state
        // to the new file.
        for (suffix in listOf("", "-wal", "-shm", "-journal")) {
            try {
                File(target.path + suffix).delete()
            } catch (_: Throwable) {
            }
        }
        staged.inputStream().buffered().use { input ->
            target.outputStream().buffered().use { out ->
                input.copyTo(out)
            }
        }
        val ok = target.exists() && target.length() == staged.length()
        if (ok) bump()
        ok
    } catch (_: Throwable) {
        false
    }
}
