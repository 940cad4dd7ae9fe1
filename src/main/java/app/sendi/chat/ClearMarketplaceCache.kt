/*
 * Two overloads clear marketplace photos: one clears ImageCache's MARKETPLACE category and lets
 * reload refresh the shared usage, while the other empties the disk cache from CoilImage.get and
 * recomputes a byte count itself.
 */
package app.sendi.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// reload refreshes the storage usage shown by StorageScreen
internal suspend fun clearMarketplaceCache(
    context: Context, usage: MutableState<ImageCache.StorageUsage?>,
    reload: suspend (Context, MutableState<ImageCache.StorageUsage?>) -> Unit
) {
    withContext(Dispatchers.IO) { ImageCache.clearCategory(context, ImageCache.MediaCategory.MARKETPLACE) }
    // Awaited only after the clear returns, so the reloaded usage reflects the emptied category.
    reload(context, usage)
    Toast.makeText(context, "Foto marketplace di HP dibersihkan", Toast.LENGTH_SHORT).show()
}

/**
 * Needs no reload callback because it writes marketplaceCacheBytes straight into the given state.
 */
internal suspend fun clearMarketplaceCache(context: Context, marketplaceBytes: MutableState<Long?>) {
    // When diskCache is null, nothing is cleared but the size is still recomputed below.
    withContext(Dispatchers.IO) { CoilImage.get(context).diskCache?.clear() }
    marketplaceBytes.value = withContext(Dispatchers.IO) { marketplaceCacheBytes(context) }
    Toast.makeText(context, "Foto marketplace di HP dibersihkan", Toast.LENGTH_SHORT).show()
}
