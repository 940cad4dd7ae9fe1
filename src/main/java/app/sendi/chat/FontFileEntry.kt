package app.sendi.chat

import android.net.Uri

/** Berkas font .ttf/.otf yang ditemukan di HP. */
data class FontFileEntry(val name: String, val uri: Uri, val size: Long)
