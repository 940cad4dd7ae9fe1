package app.sendi.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable internal fun ListingFormScreen(existing: ListingItem?, regions: List<Region>, onBack: () -> Unit, onPublish: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Fields are seeded from the existing listing only on first composition. Later changes to
    // existing do not reset them.
    var title by remember { mutableStateOf(existing?.title ?: "") }
    // A new listing starts with an empty price rather than zero.
    var priceDigits by remember { mutableStateOf(if (existing != null) existing.priceIdr.toString() else "") }
    var category by remember { mutableStateOf(existing?.category ?: "electronics") }
    var condition by remember { mutableStateOf(existing?.condition ?: "good") }
    var description by remember { mutableStateOf(existing?.description ?: "") }
    var location by remember { mutableStateOf(existing?.location ?: "") }
    // selected region for this listing
    var selectedRegion by remember { mutableStateOf<Region?>(null) }
    var regionInitDone by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // photo (wajib)
    var photoB64 by remember { mutableStateOf<String?>(null) }
    var photoThumb by remember { mutableStateOf<String?>(null) }
    var processingPhoto by remember { mutableStateOf(false) }

    // Processes the picked image in the background; processingPhoto stays true until it is done
    fun pickPhoto(uri: Uri) {
        // Set before launching so the placeholder switches to the processing label at once, not
        // after the coroutine starts.
        processingPhoto = true
        scope.launch {
            pickPhotoCoroutine(context, uri, { photoB64 = it }, { photoThumb = it }, { error = it }) { processingPhoto = it }
        }
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        pickPhoto(uri)
    }

    // A freshly picked photo always wins; otherwise an edited listing falls back to its stored
    // thumbnail, and a new listing shows the placeholder.
    val currentPhoto = photoB64 ?: existing?.thumbB64
    val pickImageFn = { pickImage.launch("image/*") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            // Photo (required)
            Box(
                Modifier.fillMaxWidth().height(210.dp).glass(RoundedCornerShape(24.dp)).combinedClickable(onClick = { pickImageFn() }),
                contentAlignment = Alignment.Center
            ) {
                if (currentPhoto != null) {
                    ListingPhoto(
                        currentPhoto, Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)),
                        mediaKey = if (photoB64 == null && existing != null) "listing_${existing.id}_full" else null
                    )
                } else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Add, null, tint = SkyHeaderDark, modifier = Modifier.size(34.dp))
                    // This label only appears when no photo is shown yet, so an edited listing
                    // never shows the processing text.
                    Text(if (processingPhoto) "Memproses foto\u2026" else "Tambah Foto (wajib)", color = SkyHeaderDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        item {
            // Region dropdown
            Box(Modifier.fillMaxWidth()) {
                var expanded by remember { mutableStateOf(false) }
                PillChip(selectedRegion?.name ?: "Pilih region", false) { expanded = true }
                DropdownMenu(expanded, { expanded = false }, modifier = Modifier.widthIn(min = 240.dp).background(SkySheet)) {
                    // Choosing a region also overwrites the location text with the region name.
                    regions.forEach { region ->
                        DropdownMenuItem(text = { Text(region.name, color = SkyHeaderTitle) }, onClick = { selectedRegion = region; location = region.name })
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each entry yields a (code, label) pair. The chip whose code equals condition is
                // highlighted.
                listingConditions.forEach { fn -> val (cond, label) = fn(); PillChip(label, condition == cond) { condition = cond } }
            }
        }
    }
}

@Composable
private fun PillChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip uses the same colour for fill and border.
    val bg = if (selected) SkyPrimary else SkyPillFill
    val border = if (selected) SkyPrimary else SkyPillBorder
    Text(label, color = if (selected) androidx.compose.ui.graphics.Color.White else SkyHeaderDark,
        modifier = Modifier.clip(GrassPill).background(bg).border(1.5.dp, border, GrassPill).clickable { onClick() }.padding(horizontal = 12.dp, vertical = 8.dp),
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
