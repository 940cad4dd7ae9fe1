package app.sendi.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Pengaturan unduh media otomatis: preferensi global plus gate jaringan
 * metered. Murni SharedPreferences.
 */
object MediaPrefs {

    /**
     * These names are stored keys; changing them loses saved settings.
     */
    private const val PREFS = "media_prefs"
    private const val KEY_AUTO = "auto_download"
    private const val KEY_GALLERY = "show_in_gallery"

    /** Mode unduh otomatis. */
    const val AUTO_ALWAYS = "always"
    const val AUTO_WIFI = "wifi"
    const val AUTO_NEVER = "never"

    /**
     * When nothing is stored, the mode is Wi-Fi only.
     */
    fun autoDownloadMode(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_AUTO, AUTO_WIFI) ?: AUTO_WIFI

    /**
     * The mode is not validated; an unknown value acts as Wi-Fi only here and in the label.
     * apply() writes in the background.
     */
    fun setAutoDownloadMode(context: Context, mode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_AUTO, mode).apply()
    }

    fun showInGallery(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_GALLERY, false)

    fun setShowInGallery(context: Context, visible: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_GALLERY, visible).apply()
    }

    /** True kalau jaringan aktif saat ini unmetered (umumnya Wi-Fi, bukan paket). */
    fun isOnUnmeteredNetwork(context: Context): Boolean {
        // Any error counts as metered, so in Wi-Fi mode a failed check never starts an
        // auto-download.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return false
            // No active network or no capabilities also counts as metered.
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        } catch (_: Exception) {
            false
        }
    }

    /** Boleh auto-unduh sekarang (berdasar mode + jaringan saat ini)? */
    fun shouldAutoDownload(context: Context): Boolean = when (autoDownloadMode(context)) {
        AUTO_ALWAYS -> true
        AUTO_NEVER -> false
        else -> isOnUnmeteredNetwork(context) // "wifi": auto hanya di jaringan unmetered
    }

    /** Label ramah untuk ditampilkan di UI. */
    fun autoDownloadLabel(mode: String): String = when (mode) {
        // Wi-Fi and any unknown mode share the last label.
        AUTO_ALWAYS -> "Selalu"
        AUTO_NEVER -> "Jangan pernah"
        else -> "Wi-Fi saja"
    }
}

/** Estimasi ukuran biner dari panjang base64. */
fun base64ApproxBytes(b64: String): Long = b64.length.toLong() * 3L / 4L
