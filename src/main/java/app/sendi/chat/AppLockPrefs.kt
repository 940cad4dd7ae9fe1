/*
 * Stores the app lock on/off flag and the chosen timeout key in a private SharedPreferences file,
 * and turns that key into milliseconds and a display label. Writes use apply, so they are saved
 * asynchronously.
 */
package app.sendi.chat

import android.content.Context
import android.content.SharedPreferences

/**
 * Pengaturan kunci akses aplikasi: aktif/tidaknya kunci dan batas waktu penguncian.
 */
object AppLockPrefs {
    private const val PREFS_NAME = "app_lock"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_TIMEOUT = "timeout"

    const val TIMEOUT_IMMEDIATE = "immediate"
    const val TIMEOUT_1_MIN = "1min"
    const val TIMEOUT_30_MIN = "30min"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)
    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * Falls back to the immediate key when nothing has been stored yet.
     */
    fun timeoutKey(context: Context): String =
        prefs(context).getString(KEY_TIMEOUT, TIMEOUT_IMMEDIATE) ?: TIMEOUT_IMMEDIATE
    fun setTimeoutKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_TIMEOUT, key).apply()
    }

    /**
     * Any unrecognized key, including immediate, gives 0; for example, 30min gives 30 * 60,000 =
     * 1,800,000 ms.
     */
    fun timeoutMs(context: Context): Long = when (timeoutKey(context)) {
        TIMEOUT_1_MIN -> 60_000L
        TIMEOUT_30_MIN -> 30 * 60_000L
        else -> 0L
    }

    /**
     * Unknown keys get the immediate label, which matches the 0 ms fallback in timeoutMs.
     */
    fun timeoutLabel(key: String): String = when (key) {
        TIMEOUT_1_MIN -> "Setelah 1 menit"
        TIMEOUT_30_MIN -> "Setelah 30 menit"
        else -> "Segera"
    }
}
