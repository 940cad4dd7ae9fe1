package app.sendi.chat

import android.net.Uri

/** Satu foto galeri dari MediaStore. */
data class GalleryPhoto(val id: Long, val uri: Uri)
