/*
 * Clears ImageCache's OTHER category on the IO dispatcher, refreshes the shared usage through the
 * caller's reload, then shows a toast.
 */
package app.sendi.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// reload refreshes the storage usage shown by StorageScreen
internal suspend fun clearOtherCache(
    context: Context, usage: MutableState<ImageCache.StorageUsage?>,
    reload: suspend (Context, MutableState<ImageCache.StorageUsage?>) -> Unit
) {
    withContext(Dispatchers.IO) { ImageCache.clearCategory(context, ImageCache.MediaCategory.OTHER) }
    // Runs after the clear finishes, so the refreshed usage no longer counts the removed images.
    reload(context, usage)
    Toast.makeText(context, "Cache gambar dibersihkan", Toast.LENGTH_SHORT).show()
}
