/*
 * Clears ImageCache's PROFILE category on the IO dispatcher, refreshes the shared usage through
 * the caller's reload, then shows a toast.
 */
package app.sendi.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// reload refreshes the storage usage shown by StorageScreen
internal suspend fun clearProfileCache(
    context: Context, usage: MutableState<ImageCache.StorageUsage?>,
    reload: suspend (Context, MutableState<ImageCache.StorageUsage?>) -> Unit
) {
    withContext(Dispatchers.IO) { ImageCache.clearCategory(context, ImageCache.MediaCategory.PROFILE) }
    // Awaited before the toast, so the displayed usage is already updated when the message
    // appears.
    reload(context, usage)
    Toast.makeText(context, "Foto profil di HP dibersihkan", Toast.LENGTH_SHORT).show()
}
