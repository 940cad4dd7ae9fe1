/*
 * Loads saved appearance choices into AppearanceState at startup, and keeps prefs and state in
 * step when the UI changes theme, font size, wallpaper or font. Each setter writes AppearancePrefs
 * first and then updates the in-memory state. Imported fonts pass a staged check that spans app
 * starts. importFont validates the file and sets stage IMPORTED, init moves it to INIT_TEST while
 * loading it, and markFontStartClean sets PROVEN once a start succeeds. A start that finds
 * INIT_TEST still set drops the font. Wallpaper photos and fonts live as fixed-name files in the
 * appearance/ folder.
 */
package app.sendi.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tempat folder appearance/ + muat awal + setter-setter dari UI.
 */
object AppearanceController {

    /**
     * mkdirs runs on every call, so wallpaperFile and fontFile always point into an existing
     * folder; its result is ignored.
     */
    internal fun appearanceDir(context: Context): File =
        File(context.filesDir, "appearance").apply { mkdirs() }

    fun wallpaperFile(context: Context): File = File(appearanceDir(context), "wallpaper.jpg")
    /**
     * Fixed path with no extension, shared by init, importFont and dropFont.
     */
    internal fun fontFile(context: Context): File = File(appearanceDir(context), "custom_font")

    /** Muat pilihan tersimpan ke state. */
    fun init(context: Context) {
        // Only "dark" and "light" force a theme; any other stored value follows the system night
        // mode read below.
        val mode = AppearancePrefs.themeMode(context)
        AppearanceState.themeMode = mode
        val systemDark = (context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        AppearanceState.dark = when (mode) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }
        // The stored value is a size name, turned into a scale by fontScaleFor.
        AppearanceState.fontScale = AppearancePrefs.fontScaleFor(AppearancePrefs.fontSize(context))

        AppearanceState.wallpaperKind = AppearancePrefs.wallpaperKind(context)
        AppearanceState.wallpaperColorArgb = AppearancePrefs.wallpaperColorArgb(context)

        // fontStage: 1 = font baru diimpor, 2 = font sedang dimuat saat start.
        // Stage 2 yang masih tersisa berarti start sebelumnya tidak sampai
        // markFontStartClean, jadi font impor dibuang.
        val savedFontName = AppearancePrefs.customFontName(context)
        val file = fontFile(context)
        val stage = AppearancePrefs.fontStage(context)
        // A font is loaded only when a saved name and the file both exist. Otherwise any leftover
        // stage is reset to PROVEN, so a stale INIT_TEST cannot drop a later import.
        if (savedFontName.isNotBlank() && file.exists()) {
            if (stage == AppearancePrefs.FONT_STAGE_INIT_TEST) {
                dropFont(context)
            } else {
                // loadFontFamily validates the file again, so a file corrupted on disk is dropped
                // instead of applied.
                val family = loadFontFamily(file)
                if (family != null) {
                    // The stage is advanced before the family is applied. If this start crashes
                    // while using the font, the next init sees INIT_TEST and drops it. A PROVEN
                    // stage is left unchanged.
                    if (stage == AppearancePrefs.FONT_STAGE_IMPORTED) AppearancePrefs.setFontStage(context, AppearancePrefs.FONT_STAGE_INIT_TEST)
                    AppearanceState.fontFamily = family
                    AppearanceState.customFontName = savedFontName
                } else {
                    dropFont(context)
                }
            }
        } else if (stage != AppearancePrefs.FONT_STAGE_PROVEN) {
            AppearancePrefs.setFontStage(context, AppearancePrefs.FONT_STAGE_PROVEN)
        }
    }

    /** Tandai start berhasil: stage 2 kembali ke 0. */
    fun markFontStartClean(context: Context) {
        // Only INIT_TEST becomes PROVEN. An IMPORTED stage set during this session stays, so a
        // newly imported font still gets one tested start.
        if (AppearancePrefs.fontStage(context) == AppearancePrefs.FONT_STAGE_INIT_TEST) AppearancePrefs.setFontStage(context, AppearancePrefs.FONT_STAGE_PROVEN)
    }

    /** Bongkar font impor: state + nama + stage + file. */
    fun resetFont(context: Context) {
        dropFont(context)
    }

    /**
     * State is cleared first, then the name and stage, then the file. If the delete fails, the
     * blank name still keeps init from loading the file.
     */
    private fun dropFont(context: Context) {
        AppearanceState.fontFamily = null
        AppearanceState.customFontName = ""
        AppearancePrefs.setCustomFontName(context, "")
        AppearancePrefs.setFontStage(context, AppearancePrefs.FONT_STAGE_PROVEN)
        try { fontFile(context).delete() } catch (_: Exception) {}
    }

    // ── Setter-setter ─────────────────────────────────────────────────────

    fun setThemeMode(context: Context, mode: String) {
        AppearancePrefs.setThemeMode(context, mode)
        AppearanceState.themeMode = mode
    }

    fun setFontSize(context: Context, size: String) {
        AppearancePrefs.setFontSize(context, size)
        AppearanceState.fontScale = AppearancePrefs.fontScaleFor(size)
    }

    fun setWallpaperColor(context: Context, argb: Int) {
        AppearancePrefs.setWallpaperColor(context, argb)
        AppearanceState.wallpaperKind = "color"
        AppearanceState.wallpaperColorArgb = argb
    }

    /**
     * Only the kind changes; the stored color and any wallpaper.jpg stay for later use.
     */
    fun setWallpaperDefault(context: Context) {
        AppearancePrefs.setWallpaperKind(context, "default")
        AppearanceState.wallpaperKind = "default"
    }

    /** Simpan foto wallpaper sebagai JPEG. */
    suspend fun setWallpaperPhoto(context: Context, uri: Uri): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // A null bitmap returns false before any file or pref is touched.
                val src = loadBitmapForCrop(context, uri, 1440) ?: return@withContext false
                val out = wallpaperFile(context)
                // The photo always overwrites the same wallpaper.jpg path. Bumping
                // wallpaperVersion below is what lets observers tell that the image changed.
                out.outputStream().use {
                    src.compress(Bitmap.CompressFormat.JPEG, 85, it)
                }
                src.recycle()
                AppearancePrefs.setWallpaperKind(context, "photo")
                AppearanceState.wallpaperKind = "photo"
                AppearanceState.wallpaperVersion += 1
                true
            } catch (e: Exception) {
                false
            }
        }

    // ── Font impor ─────────────────────────────────────────────────────────
    // Validasi berlapis: (1) magic sfnt/ttc, (2) muat lewat
    // Typeface.createFromFile (hasil DEFAULT dianggap gagal), (3) uji gambar.
    // Lolos semua = font dipindah ke appearance/, baru nama + stage disimpan.

    sealed interface FontImportResult {
        data object Success : FontImportResult
        data class Failure(val message: String) : FontImportResult
    }

    internal fun validateFontFile(file: File): Boolean {
        // Accepted size is 1024 to 25,000,000 bytes, the same cap the import copy loop enforces.
        if (!file.exists() || file.length() < 1024L || file.length() > 25_000_000L) return false
        val magicOk = try {
            file.inputStream().use { stream ->
                val bytes = ByteArray(4)
                // A file shorter than four bytes fails the magic check.
                if (stream.read(bytes) != 4) return@use false
                (bytes[0].toInt() == 0 && bytes[1].toInt() == 1 && bytes[2].toInt() == 0 && bytes[3].toInt() == 0) ||
                    bytes.contentEquals("OTTO".toByteArray()) ||
                    bytes.contentEquals("ttcf".toByteArray()) ||
                    bytes.contentEquals("true".toByteArray())
            }
        } catch (e: Exception) { false }
        if (!magicOk) return false
        return try {
            val typeface = Typeface.createFromFile(file)
            // A load that fails without throwing can yield Typeface.DEFAULT, so that result counts
            // as failure.
            typeface != null && typeface != Typeface.DEFAULT
        } catch (e: Exception) { false }
    }

    // Uji gambar: tulis teks contoh ke bitmap, lolos kalau ada piksel yang tergambar.
    internal fun renderTestTypeface(file: File): Boolean {
        return try {
            // The typeface is loaded again here, so this check does not depend on validateFontFile
            // having run.
            val typeface = Typeface.createFromFile(file) ?: return false
            if (typeface == Typeface.DEFAULT) return false
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.typeface = typeface
            paint.textSize = 42f
            paint.color = Color.BLACK
            val sample = "SendiApp AgRr 0123456789"
            // A zero width means the sample produced no glyph advances.
            if (paint.measureText(sample) <= 0f) return false
            // The bitmap starts fully transparent (pixel value 0), so any non-zero pixel can only
            // come from the drawn text at baseline y=54.
            val bitmap = Bitmap.createBitmap(720, 80, Bitmap.Config.ARGB_8888)
            var ink = false
            try {
                Canvas(bitmap).drawText(sample, 8f, 54f, paint)
                var x = 0
                // Every second column and row is sampled. The scan stops at the first inked pixel,
                // e.g. after a few columns for a normal font.
                while (x < bitmap.width && !ink) {
                    var y = 0
                    while (y < bitmap.height) {
                        if (bitmap.getPixel(x, y) != 0) {
                            ink = true
                            break
                        }
                        y += 2
                    }
                    x += 2
                }
            } finally {
                bitmap.recycle()
            }
            ink
        } catch (e: Throwable) {
            false
        }
    }

    suspend fun importFont(context: Context, uri: Uri, displayName: String): FontImportResult =
        withContext(Dispatchers.IO) {
            val target = fontFile(context)
            // Copying into a temp file keeps the current font intact until every check has passed.
            val temp = File(appearanceDir(context), "custom_font.tmp")
            try {
                var copied = false
                // A null stream skips the loop, leaves copied false and ends as a Failure.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    temp.outputStream().use { output ->
                        val buf = ByteArray(65536)
                        var total = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) {
                                // copied becomes true only at end of stream with at least one
                                // byte. Breaking on the size cap leaves it false. For example, a
                                // 25,000,001-byte file stops before writing its last chunk and is
                                // rejected.
                                copied = total > 0L
                                break
                            }
                            total += n
                            if (total > 25_000_000L) break // batas wajar font
                            output.write(buf, 0, n)
                        }
                    }
                }
                if (!copied) {
                    temp.delete()
                    return@withContext FontImportResult.Failure("Berkas font tidak bisa dibaca atau terlalu besar (maks 25 MB).")
                }
                if (!validateFontFile(temp)) {
                    temp.delete()
                    return@withContext FontImportResult.Failure("Berkas itu bukan font yang valid (.ttf/.otf). Font tidak diganti.")
                }
                if (!renderTestTypeface(temp)) {
                    temp.delete()
                    return@withContext FontImportResult.Failure("Font itu tidak bisa digambar di HP ini. Font tidak diganti.")
                }
                // The old target is deleted first because renameTo can fail onto an existing file.
                // Copy-then-delete covers renames that still fail.
                if (target.exists()) target.delete()
                if (!temp.renameTo(target)) {
                    temp.copyTo(target, overwrite = true)
                    temp.delete()
                }
                // The family is built from the final path, since that file is what later starts
                // will load.
                val family = loadFontFamily(target)
                if (family == null) {
                    target.delete()
                    return@withContext FontImportResult.Failure("Font itu tidak didukung di HP ini. Font tidak diganti.")
                }
                val name = displayName.ifBlank { "Font impor" }
                AppearancePrefs.setCustomFontName(context, name)
                // The IMPORTED stage makes the next init run the crash-guarded test start for this
                // font.
                AppearancePrefs.setFontStage(context, AppearancePrefs.FONT_STAGE_IMPORTED)
                AppearanceState.fontFamily = family
                AppearanceState.customFontName = name
                FontImportResult.Success
            } catch (e: Exception) {
                // Only the temp file is cleaned up here; the target is left as it is.
                temp.delete()
                FontImportResult.Failure("Gagal mengimpor font (${e.message ?: "kesalahan tidak dikenal"}).")
            }
        }

    internal fun loadFontFamily(file: File): FontFamily? {
        // All four weights point at the same file, so normal, medium, semibold and bold text are
        // all drawn from one font file.
        if (!validateFontFile(file)) return null
        return try {
            FontFamily(
                Font(file, weight = FontWeight.Normal, style = FontStyle.Normal),
                Font(file, weight = FontWeight.Bold, style = FontStyle.Normal),
                Font(file, weight = FontWeight.Medium, style = FontStyle.Normal),
                Font(file, weight = FontWeight.SemiBold, style = FontStyle.Normal),
            )
        } catch (e: Exception) {
            null
        }
    }
}
