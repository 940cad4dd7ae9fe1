package app.sendi.chat

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferensi tampilan: tema (terang/gelap/ikut sistem), wallpaper chat, dan
 * ukuran huruf. Semuanya disimpan per perangkat.
 */
object AppearancePrefs {
    /**
     * This file name holds every setting below; renaming it makes all saved appearance choices
     * read back as their defaults.
     */
    private const val PREFS = "appearance_prefs"

    const val THEME_SYSTEM = "system"
    const val THEME_LIGHT = "light"
    const val THEME_DARK = "dark"

    const val WALLPAPER_DEFAULT = "default"
    const val WALLPAPER_COLOR = "color"
    const val WALLPAPER_PHOTO = "photo"

    const val FONT_SMALL = "small"
    const val FONT_MEDIUM = "medium"
    const val FONT_LARGE = "large"

    /**
     * Tahap override font kustom:
     *  - PROVEN (0): default.
     *  - IMPORTED (1): file font sudah diimpor.
     *  - INIT_TEST (2): font hasil impor diuji.
     */
    const val FONT_STAGE_PROVEN = 0
    const val FONT_STAGE_IMPORTED = 1
    const val FONT_STAGE_INIT_TEST = 2

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun themeMode(context: Context): String =
        prefs(context).getString("theme_mode", THEME_SYSTEM) ?: THEME_SYSTEM

    fun setThemeMode(context: Context, mode: String) =
        prefs(context).edit().putString("theme_mode", mode).apply()

    fun wallpaperKind(context: Context): String =
        prefs(context).getString("wallpaper_kind", WALLPAPER_DEFAULT) ?: WALLPAPER_DEFAULT

    /**
     * This default equals the initial value of AppearanceState.wallpaperColorArgb, so unset prefs
     * and fresh state agree.
     */
    fun wallpaperColorArgb(context: Context): Int =
        prefs(context).getInt("wallpaper_color", 0xFFE6F4FB.toInt())

    /**
     * Kind and colour go in one edit, so saving a colour also switches the kind to "color".
     */
    fun setWallpaperColor(context: Context, argb: Int) =
        prefs(context).edit()
            .putString("wallpaper_kind", WALLPAPER_COLOR)
            .putInt("wallpaper_color", argb)
            .apply()

    fun setWallpaperKind(context: Context, kind: String) =
        prefs(context).edit().putString("wallpaper_kind", kind).apply()

    fun fontSize(context: Context): String =
        prefs(context).getString("font_size", FONT_MEDIUM) ?: FONT_MEDIUM

    fun setFontSize(context: Context, size: String) =
        prefs(context).edit().putString("font_size", size).apply()

    /** Faktor skala tulisan untuk [AppearanceState.fontScale]. */
    fun fontScaleFor(size: String): Float = when (size) {
        FONT_SMALL -> 0.85f
        FONT_LARGE -> 1.15f
        else -> 1.0f
    }

    /** Nama font kustom yang dipilih pemakai; kosong kalau belum ada. */
    fun customFontName(context: Context): String =
        prefs(context).getString("font_name", "") ?: ""

    fun setCustomFontName(context: Context, name: String) =
        prefs(context).edit().putString("font_name", name).apply()

    /** Tahap override font kustom — lihat FONT_STAGE_* di atas. Default = PROVEN (0). */
    fun fontStage(context: Context): Int =
        prefs(context).getInt("font_stage", FONT_STAGE_PROVEN)

    fun setFontStage(context: Context, stage: Int) =
        prefs(context).edit().putInt("font_stage", stage).apply()

    /**
     * Unrecognised sizes show "Sedang", matching the 1.0 scale that fontScaleFor gives them.
     */
    fun fontSizeLabel(size: String): String = when (size) {
        FONT_SMALL -> "Kecil"
        FONT_LARGE -> "Besar"
        else -> "Sedang"
    }

    /** Label tema yang ditampilkan di pengaturan. */
    fun themeLabel(mode: String): String = when (mode) {
        THEME_LIGHT -> "Terang"
        THEME_DARK -> "Gelap"
        else -> "Ikuti sistem"
    }
}
