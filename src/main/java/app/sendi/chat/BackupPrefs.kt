/*
 * Keeps the backup feature's settings in one private SharedPreferences file: the password
 * material, the auto-backup toggle, the last-run result and the dismissed restore-prompt
 * timestamp. Every read and write is wrapped in runCatching. A failing read therefore returns
 * false, 0 or null, and a failing write is dropped without a signal. Writes use apply(), so they
 * show up in memory at once and reach disk later. statusLine depends on recordSuccess clearing
 * whatever error recordFailure left behind.
 */
package app.sendi.chat

import android.content.Context
import android.content.SharedPreferences

import java.text.DateFormat
import java.util.Date

/**
 * Local-only persistence for the backup feature:
 *  - the backup password material (salt + verifier + optional wrapped key),
 *  - the auto-backup toggle,
 *  - last-run success/failure info, so a broken schedule can be diagnosed on the device.
 */
object BackupPrefs {

    /**
     * Every accessor uses this file name, so renaming it orphans existing settings.
     */
    private const val PREFS = "backup_prefs"

    /**
     * These key strings are the names stored on disk, and changing one makes its stored value
     * unreadable.
     */
    private const val KEY_LOCK_ENABLED = "lock_enabled"
    private const val KEY_LOCK_SALT = "lock_salt_b64"
    private const val KEY_LOCK_VERIFIER = "lock_verifier_b64"
    private const val KEY_LOCK_WRAPPED = "lock_wrapped_key_b64"

    private const val KEY_AUTO_ENABLED = "auto_enabled"

    private const val KEY_LAST_OK_AT = "last_ok_at"
    private const val KEY_LAST_OK_SIZE = "last_ok_size"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_LAST_ERROR_AT = "last_error_at"
    private const val KEY_DISMISSED_BACKUP_MODIFIED = "dismissed_backup_modified"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- backup password material ----

    fun lockEnabled(ctx: Context): Boolean =
        runCatching { prefs(ctx).getBoolean(KEY_LOCK_ENABLED, false) }.getOrDefault(false)

    fun lockSaltB64(ctx: Context): String? =
        runCatching { prefs(ctx).getString(KEY_LOCK_SALT, null) }.getOrNull()

    fun lockVerifierB64(ctx: Context): String? =
        runCatching { prefs(ctx).getString(KEY_LOCK_VERIFIER, null) }.getOrNull()

    fun lockWrappedKeyB64(ctx: Context): String? =
        runCatching { prefs(ctx).getString(KEY_LOCK_WRAPPED, null) }.getOrNull()

    /**
     * All four values go into one editor batch, so the flag and the material are applied together.
     * A null wrappedKeyB64 passed to putString removes that entry, which also drops a wrapped key
     * left by an earlier save.
     */
    fun saveLock(ctx: Context, saltB64: String, verifierB64: String, wrappedKeyB64: String?) {
        runCatching {
            prefs(ctx).edit()
                .putBoolean(KEY_LOCK_ENABLED, true)
                .putString(KEY_LOCK_SALT, saltB64)
                .putString(KEY_LOCK_VERIFIER, verifierB64)
                .putString(KEY_LOCK_WRAPPED, wrappedKeyB64)
                .apply()
        }
    }

    /**
     * The flag is written as false rather than removed, and lockEnabled reads false in either
     * case.
     */
    fun clearLock(ctx: Context) {
        runCatching {
            prefs(ctx).edit()
                .putBoolean(KEY_LOCK_ENABLED, false)
                .remove(KEY_LOCK_SALT)
                .remove(KEY_LOCK_VERIFIER)
                .remove(KEY_LOCK_WRAPPED)
                .apply()
        }
    }

    // ---- auto-backup ----

    fun autoEnabled(ctx: Context): Boolean =
        runCatching { prefs(ctx).getBoolean(KEY_AUTO_ENABLED, false) }.getOrDefault(false)

    fun setAutoEnabled(ctx: Context, enabled: Boolean) {
        runCatching { prefs(ctx).edit().putBoolean(KEY_AUTO_ENABLED, enabled).apply() }
    }

    // ---- last-run reporting ----

    fun recordSuccess(ctx: Context, sizeBytes: Long) {
        runCatching {
            prefs(ctx).edit()
                .putLong(KEY_LAST_OK_AT, System.currentTimeMillis())
                .putLong(KEY_LAST_OK_SIZE, sizeBytes)
                .remove(KEY_LAST_ERROR)
                .remove(KEY_LAST_ERROR_AT)
                .apply()
        }
    }

    /**
     * The message is cut to 200 characters. last_ok_at is left in place, which is why statusLine
     * checks the error first.
     */
    fun recordFailure(ctx: Context, message: String) {
        runCatching {
            prefs(ctx).edit()
                .putString(KEY_LAST_ERROR, message.take(200))
                .putLong(KEY_LAST_ERROR_AT, System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * 0 means no recorded success, and statusLine shows a success line only when this is above 0.
     */
    fun lastOkAt(ctx: Context): Long = runCatching { prefs(ctx).getLong(KEY_LAST_OK_AT, 0L) }.getOrDefault(0L)
    fun lastOkSize(ctx: Context): Long = runCatching { prefs(ctx).getLong(KEY_LAST_OK_SIZE, 0L) }.getOrDefault(0L)
    fun lastError(ctx: Context): String? = runCatching { prefs(ctx).getString(KEY_LAST_ERROR, null) }.getOrNull()

    /**
     * A stored error always wins over a success: recordSuccess clears the error, so an error that
     * is still stored came after the last success (recordFailure keeps last_ok_at).
     */
    fun statusLine(ctx: Context): String? {
        val err = lastError(ctx)
        val ok = lastOkAt(ctx)
        return when {
            err != null -> "Cadangan terakhir gagal: $err"
            ok > 0 -> "Terakhir berhasil: ${formatWhen(ok)} • ${formatSize(lastOkSize(ctx))}"
            else -> null
        }
    }

    // ---- restore prompt ----

    /** Backup modifiedAt (millis) the user dismissed the restore prompt for. */
    fun dismissedBackupModified(ctx: Context): Long =
        runCatching { prefs(ctx).getLong(KEY_DISMISSED_BACKUP_MODIFIED, 0L) }.getOrDefault(0L)

    /**
     * The value is read back by dismissedBackupModified, which returns 0 until this has been
     * called.
     */
    fun setDismissedBackupModified(ctx: Context, modifiedAtMillis: Long) {
        runCatching { prefs(ctx).edit().putLong(KEY_DISMISSED_BACKUP_MODIFIED, modifiedAtMillis).apply() }
    }

    /**
     * Uses the device's default locale and time zone, with a medium date and a short time.
     */
    fun formatWhen(millis: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))

    /**
     * Sizes under 1 MiB use integer division, so 1536 gives "1 KB" and 1023 gives "1023 B".
     * 1572864 gives "1.5 MB", with the decimal separator taken from the default locale.
     */
    fun formatSize(bytes: Long): String = when {
        bytes <= 0 -> "0 KB"
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    }
}
