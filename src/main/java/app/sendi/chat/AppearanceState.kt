package app.sendi.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily

/**
 * Status tampilan yang di-observe composable — terpisah dari
 * AppearancePrefs (yang persisten).
 */
object AppearanceState {
    /** Mode gelap yang sedang aktif. */
    var dark: Boolean by mutableStateOf(false)

    /** Preferensi tema yang dipilih pemakai (system/light/dark) — untuk UI. */
    var themeMode: String by mutableStateOf(AppearancePrefs.THEME_SYSTEM)

    /** Faktor skala tulisan. */
    var fontScale: Float by mutableFloatStateOf(1.0f)

    /** Font kustom yang sedang dipakai, atau null. */
    var fontFamily: FontFamily? by mutableStateOf(null)

    /** Nama font kustom yang sedang terpasang. */
    var customFontName: String by mutableStateOf("")

    var wallpaperKind: String by mutableStateOf(AppearancePrefs.WALLPAPER_DEFAULT)
    /**
     * toInt is needed because 0xFFE6F4FB is above Int.MAX_VALUE; it keeps the bits, so alpha stays
     * 0xFF (opaque).
     */
    var wallpaperColorArgb: Int by mutableIntStateOf(0xFFE6F4FB.toInt())

    /** Penghitung versi wallpaper foto. */
    var wallpaperVersion: Int by mutableIntStateOf(0)
}
