package app.sendi.chat

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads [photoUrl] to bytes and returns it base64-encoded (NO_WRAP).
 * Caps the download at 2 MB. Returns null on any failure (network error,
 * HTTP error, oversized body, ...).
 */
suspend fun fetchRawPhotoB64(photoUrl: String): String? {
    val bytes = try {
        val conn = (URL(photoUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 15000
            instanceFollowRedirects = true
        }
        // An HTTP error status makes inputStream throw, and the catch below turns that into null.
        conn.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            val cap = 2 * 1024 * 1024
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Checked before writing, so a body of exactly 2 MB passes; one byte more makes
                // use yield null, which still closes the stream.
                if (total > cap) return@use null
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
    } catch (_: Throwable) {
        null
    } ?: return null
    return try {
        Base64.encodeToString(bytes, Base64.NO_WRAP)
    } catch (_: Throwable) {
        null
    }
}
