package app.sendi.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val ListingCategories = listOf("Elektronik", "Otomotif", "Fashion", "Gadget", "Hobi", "Lainnya")

@Composable
fun ListingPhoto(
    b64: String?,
    modifier: Modifier = Modifier,
    maxDim: Int = 1024,
    mediaKey: String? = null,
) {
    // A null bitmap covers both a missing photo and one still decoding, so both cases fall through
    // to the placeholder below. maxDim defaults to 1024.
    val bmp = rememberPhotoBitmap(b64, maxDim, mediaKey)
    if (bmp != null) {
        // Crop fills the caller's modifier bounds and trims any overflow, so the caller's modifier
        // decides the shown size.
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = "Foto iklan",
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        // b64 != null tapi belum ke-decode -> ikon toko + spinner 26dp.
        // b64 null (belum ada foto) == ikon toko statis saja.
        Box(modifier.background(chatBackground), contentAlignment = Alignment.Center) {
            // A null description marks the icon as decorative.
            Icon(Icons.Filled.Storefront, null, Modifier.size(34.dp), tint = inkMuted)
            if (b64 != null) ProgressRingOverlay(size = 26.dp)
        }
    }
}

@Composable
fun MarketplaceTab(vm: AppViewModel) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        // The column wraps its content, so the outer Box centres the whole icon-and-text group.
        // Top arrangement only stacks the children.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Storefront, null, Modifier.size(56.dp), tint = inkMuted)
            Spacer(Modifier.height(16.dp))
            Text("Fitur jual beli sedang disiapkan", color = inkText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text("Marketplace belum tersedia di versi ini. Nanti, fitur ini hadir di sini.",
                color = inkMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
}
