package app.sendi.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast

/**
 * Terapkan URI foto sebagai wallpaper obrolan, lalu beri tahu pemakai
 * apakah berhasil.
 */
internal suspend fun applyWallpaperPhoto(context: Context, uri: Uri) {
    // Both outcomes show a long toast; only the text depends on this result.
    val ok = AppearanceController.setWallpaperPhoto(context, uri)
    Toast.makeText(
        context,
        if (ok) "Wallpaper chat diganti." else "Foto itu tidak bisa dipakai. Coba foto lain.",
        Toast.LENGTH_LONG,
    ).show()
}
