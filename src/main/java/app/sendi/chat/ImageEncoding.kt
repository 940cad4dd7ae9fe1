package app.sendi.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hasil encode foto pilihan: base64 JPEG, atau pesan galat untuk pengguna. */
sealed class ImageEncodeResult {
    data class Success(val b64: String) : ImageEncodeResult()
    data class Failure(val message: String) : ImageEncodeResult()
}

/** Largest power of two that keeps both sides at or above [maxDim]. */
fun calculateSampleSize(width: Int, height: Int, maxDim: Int): Int {
    var sample = 1
    while (maxDim > 0 && width / (sample * 2) >= maxDim && height / (sample * 2) >= maxDim) sample *= 2
    return sample
}

private fun decodeSampled(maxDim: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decode(bounds)
    decode(BitmapFactory.Options().apply { inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, maxDim) })
}.getOrNull()

fun decodeFileSampled(file: File, maxDim: Int): Bitmap? =
    decodeSampled(maxDim) { BitmapFactory.decodeFile(file.path, it) }

fun decodeBase64Sampled(b64: String, maxDim: Int): Bitmap? = runCatching { Base64.decode(b64, Base64.DEFAULT) }
    .getOrNull()?.let { bytes -> decodeSampled(maxDim) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) } }

private fun decodeUriSampled(context: Context, uri: Uri, maxDim: Int): Bitmap? =
    decodeSampled(maxDim) { o -> context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) } }

/** Scales [bmp] down so its longer side is at most [maxDim]. */
private fun fitWithin(bmp: Bitmap, maxDim: Int): Bitmap {
    val longer = maxOf(bmp.width, bmp.height)
    if (maxDim <= 0 || longer <= maxDim) return bmp
    val scale = maxDim.toFloat() / longer
    return Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true)
}

/** JPEG base64 (NO_WRAP); the quality steps down until the bytes fit [maxBytes] (0 = no cap). */
private fun jpegB64(bmp: Bitmap, quality: Int, maxBytes: Int = 0): String? {
    var q = quality
    while (true) {
        val out = ByteArrayOutputStream()
        if (!bmp.compress(Bitmap.CompressFormat.JPEG, q, out)) return null
        if (maxBytes <= 0 || out.size() <= maxBytes) return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        if (q <= 20) return null
        q -= 10
    }
}

/** Photo for the crop screen / wallpaper, downsampled near [maxDim]; null when unreadable. */
suspend fun loadBitmapForCrop(context: Context, uri: Uri, maxDim: Int = 2048): Bitmap? =
    withContext(Dispatchers.IO) { decodeUriSampled(context, uri, maxDim)?.let { fitWithin(it, maxDim) } }

/** A picked photo as JPEG base64, at most [maxDim] px on its longer side; null on failure. */
fun compressImageUri(context: Context, uri: Uri, maxDim: Int = 1280, quality: Int = 80): String? = runCatching {
    decodeUriSampled(context, uri, maxDim)?.let { jpegB64(fitWithin(it, maxDim), quality) }
}.getOrNull()

suspend fun encodeImageFromUri(context: Context, uri: Uri, maxDim: Int, maxBytes: Int): ImageEncodeResult =
    withContext(Dispatchers.IO) {
        val bmp = runCatching { decodeUriSampled(context, uri, maxDim) }.getOrNull()
            ?: return@withContext ImageEncodeResult.Failure("Foto tidak bisa dibaca. Coba pilih foto lain.")
        jpegB64(fitWithin(bmp, maxDim), 85, maxBytes)?.let { ImageEncodeResult.Success(it) }
            ?: ImageEncodeResult.Failure("Foto terlalu besar. Coba pilih foto lain.")
    }

/** A profile photo re-encoded to the onboarding size (256 px, 40 KB); null when not an image. */
fun normalizeProfilePhotoB64(b64: String?): String? {
    if (b64.isNullOrBlank()) return null
    val bmp = decodeBase64Sampled(b64, 256) ?: return null
    return jpegB64(fitWithin(bmp, 256), 85, 40_000)
}
