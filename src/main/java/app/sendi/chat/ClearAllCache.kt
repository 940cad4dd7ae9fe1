/*
 * Clears the whole ImageCache on the IO dispatcher, then awaits the caller's reload so the shared
 * usage state is refreshed before a short toast confirms the result.
 */
package app.sendi.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// reload refreshes the storage usage shown by StorageScreen
internal suspend fun clearAllCache(
    context: Context, usage: MutableState<ImageCache.StorageUsage?>,
    reload: suspend (Context, MutableState<ImageCache.StorageUsage?>) -> Unit
) {
    withContext(Dispatchers.IO) { ImageCache.clearAllCache(context) }
    reload(context, usage)
    // withContext has returned to the caller's dispatcher here, so the toast needs a main-thread
    // caller.
    Toast.makeText(context, "Semua cache dibersihkan", Toast.LENGTH_SHORT).show()
}
