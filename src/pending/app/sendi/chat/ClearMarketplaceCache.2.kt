package app.sendi.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun clearMarketplaceCache(context: Context, marketplaceBytes: MutableState<Long>) {
    withContext(Dispatchers.IO) { CoilImage.get(context).diskCache?.clear() }
    // Size is measured after clearing, so the stored value reflects the emptied cache; a null disk
    // cache skips clearing.
    val bytes = withContext(Dispatchers.IO) { marketplaceCacheBytes(context) }
    marketplaceBytes.value = bytes
    Toast.makeText(context, "Foto marketplace di HP dibersihkan", Toast.LENGTH_SHORT).show()
}
