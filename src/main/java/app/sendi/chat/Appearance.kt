package app.sendi.chat

/** Pilihan warna wallpaper. */
val WallpaperColors = listOf(
    WallpaperColorOption("Biru Langit", 0xFFE6F4FB.toInt()),
    WallpaperColorOption("Putih Bersih", 0xFFFFFFFF.toInt()),
    WallpaperColorOption("Mint Segar", 0xFFDFF5EA.toInt()),
    WallpaperColorOption("Krem Hangat", 0xFFFBF3DF.toInt()),
    WallpaperColorOption("Mawar Lembut", 0xFFFDE8EF.toInt()),
    WallpaperColorOption("Abu Tenang", 0xFFECEFF1.toInt()),
    WallpaperColorOption("Laut Dalam", 0xFF0C4A6E.toInt()),
    WallpaperColorOption("Tengah Malam", 0xFF10222E.toInt()),
)
