package app.sendi.chat

import android.content.Context
import android.database.sqlite.SQLiteDatabase

// -- repair: integrity gate, force re-index ----

/**
 * Runs PRAGMA integrity_check on a throwaway read-only handle (never the
 * shared instance); "ok" means healthy. A healthy store gets a REINDEX on
 * the live handle.
 *
 * Returns:
 *  0 — healthy (or no DB yet).
 *  1 — check failed, store corrupt or unavailable.
 */
internal suspend fun MessageStore.integrityRepair(ctx: Context): Int {
    try {
        val path = ctx.applicationContext.getDatabasePath("message_store.db")
        // No database file yet counts as healthy, not corrupt.
        if (!path.exists()) return INTEGRITY_OK
        val ro = try {
            SQLiteDatabase.openDatabase(
                path.path,
                null,
                SQLiteDatabase.OPEN_READONLY,
            )
        } catch (_: Throwable) {
            return INTEGRITY_CORRUPT
        }
        var healthy = false
        try {
            // Only a first row equal to "ok", ignoring case, counts as healthy; an empty result
            // counts as corrupt.
            healthy = ro.rawQuery("PRAGMA integrity_check", null).use { c ->
                (if (c.moveToFirst()) c.getString(0) else "").equals("ok", true)
            }
        } catch (_: Throwable) {
            healthy = false
        } finally {
            // The private handle is always closed, even when the check throws.
            try {
                ro.close()
            } catch (_: Throwable) {
            }
        }
        if (!healthy) return INTEGRITY_CORRUPT
        // A healthy file with no live handle still reports 1.
        val d = db(ctx) ?: return INTEGRITY_CORRUPT
        // Rebuild every index; a failure here still counts as healthy.
        try {
            d.execSQL("REINDEX")
        } catch (_: Throwable) {
        }
        return INTEGRITY_OK
    } catch (_: Throwable) {
        return INTEGRITY_CORRUPT
    }
}
