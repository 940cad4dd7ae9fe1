/*
 * Pairs a wallpaper color's name with its packed ARGB integer.
 */
package app.sendi.chat

data class WallpaperColorOption(val name: String, val argb: Int)
