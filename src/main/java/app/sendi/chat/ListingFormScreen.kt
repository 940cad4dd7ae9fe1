/*
 * Builds the Compose form for creating or editing a marketplace listing. The AppViewModel version
 * looks the listing up by id, shows a placeholder while it is unavailable, and keeps per-listing
 * form state keyed on listingId. It compresses a picked photo on the IO dispatcher and posts the
 * results back to the main thread. It derives a validity flag that enables a sticky submit button,
 * which hands the form state to submitListingForm. A second overload builds a lighter form from a
 * passed-in item and region list, and small helpers draw cards, labels, fields and pills, read and
 * write MutableState holders, and delete a listing.
 */
package app.sendi.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Composes either a loading or not-found placeholder or the full form. All field state is created
 * only after the listing resolves, so it is seeded from the real listing. On submit, busyState and
 * errorState are the form's own holders. Every other argument is a new mutableStateOf wrapping the
 * value current at click time, so writes to those wrappers do not reach the form fields.
 */
@Suppress("INLINE_FROM_HIGHER_PLATFORM")
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListingFormScreen(vm: AppViewModel, listingId: String?) {
    // System back is routed to the same vm.pop() as the header's back arrow, so both leave the
    // screen the same way.
    BackHandler { vm.pop() }
    val context = androidx.compose.ui.platform.LocalContext.current
    // Look the listing up in the loaded feed first, then in the directly fetched one.
    val existing = listingId?.let { id -> vm.listings.find { it.id == id } ?: vm.directListing?.takeIf { it.id == id } }
    // Edit mode follows the id, not the lookup result, so an id whose listing has not loaded yet
    // shows the placeholder instead of an empty create form.
    val editing = listingId != null
    // Keyed on listingId, so the fetch is requested once per id rather than on every
    // recomposition.
    LaunchedEffect(listingId) { if (listingId != null) vm.fetchListingDirect(listingId) }

    // Runs vm.clearDirectListing() when the screen leaves composition and also when listingId
    // changes, before the new listing's effects start.
    DisposableEffect(listingId) { onDispose { vm.clearDirectListing() } }

    // Editing but the listing isn't available (still loading or deleted): show a placeholder.
    if (editing && existing == null) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            SubHeader("Edit Iklan", onBack = { vm.pop() })
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The not-found text appears only when directListingMissingId equals this id; any
                // other state, including a missing id for another listing, shows the loading text.
                Text(
                    if (vm.directListingMissingId == listingId) "Iklan tidak ditemukan — mungkin sudah dihapus."
                    else "Memuat iklan…",
                    color = inkSecondary, fontSize = 13.sp,
                )
            }
        }
        // Returning here skips every remember below in the placeholder pass. When existing later
        // appears, those remembers run for the first time and take their initial values from it.
        return
    }

    // Keyed on listingId, so switching to another listing starts with no newly picked photo or
    // thumbnail.
    var photoB64 by remember(listingId) { mutableStateOf<String?>(null) }   // newly picked (compressed)
    var photoThumb by remember(listingId) { mutableStateOf<String?>(null) }
    var title by remember(listingId) { mutableStateOf(existing?.title.orEmpty()) }
    // A zero or missing price becomes an empty string so the placeholder shows. A price of 2500000
    // becomes the text "2500000".
    var priceDigits by remember(listingId) { mutableStateOf(existing?.price?.takeIf { it > 0L }?.toString().orEmpty()) }    // digits only → formatPrice
    // New listings default to Elektronik and Bekas; edits keep the stored values.
    var category by remember(listingId) { mutableStateOf(existing?.category ?: "Elektronik") }
    var condition by remember(listingId) { mutableStateOf(existing?.condition ?: "Bekas") }
    // Location: the existing listing's label, else the user's last used listing location
    // (non-blank); still fully editable.
    var location by remember(listingId) {
        // With no existing listing and a last location of "  ", takeIf rejects it and the field
        // starts as "".
        mutableStateOf(existing?.locationLabel ?: vm.myProfile?.lastListingLocation?.takeIf { it.isNotBlank() }.orEmpty())
    }
    // Selected structured region (tap a suggestion). Seeded once per listingId in the
    // LaunchedEffect below from the existing listing or the last used listing location.
    var selectedRegion by remember(listingId) { mutableStateOf<Region?>(null) }
    // Plain MutableState rather than a delegate, so the effect below can read and set it. It is
    // remembered per listingId, so seeding happens at most once for each remembered flag.
    val regionInitDone = remember(listingId) { mutableStateOf(false) }
    LaunchedEffect(listingId) {
        if (regionInitDone.value) return@LaunchedEffect
        regionInitDone.value = true
        // Three cases: a new listing looks up the last used location by name; an existing listing
        // with a locationName uses name, type and province; otherwise its free-text location is
        // matched by name. A failed lookup leaves the region null.
        selectedRegion = when {
            existing == null -> vm.myProfile?.lastListingLocation?.takeIf { it.isNotBlank() }
                ?.let { Regions.findByName(context, it) }
            existing.locationName.isNotBlank() -> Regions.find(
                context, existing.locationName, existing.locationType, existing.locationProvince
            )
            else -> Regions.findByName(context, existing.location)
        }
    }
    var description by remember(listingId) { mutableStateOf(existing?.description.orEmpty()) }
    // Not keyed on listingId, so busy and error survive a change of id. The holder itself is
    // handed to submitListingForm.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // A newly picked photo wins over the stored image. When editing, the stored image alone
    // satisfies the photo requirement.
    val shownPhoto = photoB64 ?: existing?.imgB64
    // Not keyed on listingId, like busy and error.
    var photoLoading by remember { mutableStateOf(false) }
    // Photo decoding and compression run off the main thread; photoLoading drives the
    // image card spinner meanwhile.
    val photoScope = androidx.compose.runtime.rememberCoroutineScope()
    // Each pick sets the spinner, then does the work in the background.
    val pickPhoto = rememberGalleryPicker { u ->
        photoLoading = true
        // Decoding and compression are file and CPU work, kept off the main thread.
        photoScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            val b64 = compressImageUri(context, u)
            // The thumbnail is made only when the full image succeeded, as a second pass capped at
            // 240 px and quality 55.
            val thumbB64 = b64?.let { compressImageUri(context, u, maxDim = 240, quality = 55) }
            // State writes are posted to the main looper, so they happen on the main thread.
            withMain {
                photoB64 = b64; photoThumb = thumbB64; photoLoading = false
                // On failure photoB64 is set back to null, so shownPhoto falls back to the stored
                // image and an error line is added.
                if (b64 == null) error = "Gagal membaca foto"
            }
        }
    }
    // An empty field gives 0. The field holds at most 13 digits, well under Long's 19, so
    // toLongOrNull never overflows here.
    val priceVal = priceDigits.toLongOrNull() ?: 0L
    // A photo, a non-blank title, a positive price and a non-blank location are needed.
    // Description, category and condition are not checked, so a price of "0" alone keeps the
    // button disabled.
    val valid = shownPhoto != null && title.isNotBlank() && priceVal > 0 && location.isNotBlank()

    // A weighted LazyColumn takes the free height, leaving the submit box pinned below it.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        SubHeader(if (editing) "Edit Iklan" else "Pasang Iklan",
            subtitle = "Satu foto, harga jelas, tanpa nomor HP", onBack = { vm.pop() })
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // The overlay chip opens the gallery picker; the card shows the spinner while
                // photoLoading is true.
                ImageCard(
                    photoB64 = shownPhoto, mediaKey = existing?.let { "listing_${it.id}_full" }, height = 220.dp,
                    loading = photoLoading,
                    overlay = {
                        Row(Modifier.align(Alignment.BottomEnd).padding(10.dp)
                            .glassSubtle(RoundedCornerShape(50)).clickable { pickPhoto() }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.PhotoCamera, null, Modifier.size(13.dp), tint = inkSecondary)
                            Spacer(Modifier.width(6.dp))
                            // The chip label follows whether any photo, new or stored, is shown.
                            Text(if (shownPhoto == null) "Tambah Foto" else "Ganti Foto",
                                color = inkSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                FormCard {
                    FormLabel("Judul")
                    // Title text is stored as typed, with no trimming; only blankness matters for
                    // validity.
                    FormField(title, { title = it }, "cth: iPhone 12 128GB mulus")
                    FormLabel("Harga (Rp)")
                    // Digits only (at most 13); formatted preview below.
                    TextField(
                        value = priceDigits,
                        onValueChange = { v -> priceDigits = v.filter { it.isDigit() }.take(13) },
                        placeholder = { Text("cth: 2500000", fontSize = 14.5.sp) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = formFieldColors(),
                        shape = RoundedCornerShape(14.dp),
                    )
                    // The formatted preview appears only for a positive price, so an empty field
                    // shows nothing.
                    if (priceVal > 0) Text(formatPrice(priceVal), color = skyHeaderDark,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                    FormLabel("Lokasi")
                    FormField(location, { v ->
                        location = v
                        // A manual edit that no longer matches the selected region drops it.
                        val sel = selectedRegion
                        // The comparison trims and ignores case, so typing "mojokerto " keeps a
                        // region named Mojokerto selected, while "Mojo" clears it.
                        if (sel != null && !sel.name.equals(v.trim(), ignoreCase = true)) {
                            selectedRegion = null
                        }
                    }, "cth: Mojokerto")
                    // Region suggestions under the field while no region is selected.
                    val sel = selectedRegion
                    // The search reruns only when the text or the selection changes. Fewer than
                    // two trimmed characters, or an existing selection, gives no suggestions.
                    val suggestions = remember(location, sel) {
                        if (sel == null && location.trim().length >= 2) {
                            Regions.search(context, location)
                        } else emptyList()
                    }
                    if (suggestions.isNotEmpty()) {
                        Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Tapping a suggestion sets both the region and the text. Since sel is
                            // then non-null, the list empties and the check line shows instead.
                            suggestions.forEach { r ->
                                Row(
                                    Modifier.fillMaxWidth().glassSubtle(RoundedCornerShape(12.dp))
                                        .combinedClickable { selectedRegion = r; location = r.name }
                                        .padding(horizontal = 12.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Filled.LocationOn, null, Modifier.size(15.dp), tint = skyHeaderDark)
                                    Spacer(Modifier.width(8.dp))
                                    Column {
                                        Text(r.name, color = inkText, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                                        Text("${r.type} • ${r.province}", color = inkSecondary, fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                    } else if (sel != null) {
                        // Shows the selected region's fullLabel as confirmation.
                        Text("✓ ${sel.fullLabel}", color = skyHeaderDark,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }
            item {
                FormCard {
                    FormLabel("Kategori")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each category string is its own lazy key, so ListingCategories must not
                        // hold duplicates, since Compose rejects repeated keys.
                        items(ListingCategories, key = { it }) { c ->
                            MarketplacePill(c, category == c) { category = c }
                        }
                    }
                    FormLabel("Kondisi")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Condition has just two fixed choices; the pill equal to condition shows
                        // as selected.
                        listOf("Baru", "Bekas").forEach { c -> MarketplacePill(c, condition == c) { condition = c } }
                    }
                }
            }
            item {
                FormCard {
                    FormLabel("Deskripsi")
                    // maxLines caps the visible height at five lines; it does not limit how much
                    // text can be entered.
                    TextField(description, { description = it }, Modifier.fillMaxWidth(),
                        placeholder = { Text("Kondisi, kelengkapan, minus (jika ada)", fontSize = 14.5.sp) },
                        maxLines = 5,
                        colors = formFieldColors(), shape = RoundedCornerShape(14.dp))
                }
            }
            // An error shows as the last list item and stays until submitListingForm or the photo
            // picker replaces it.
            error?.let { item { Text(it, color = badgeRose, fontSize = 13.sp) } }
        }
        // Sticky submit button, kept above the navigation bar and the keyboard.
        Box(
            Modifier.windowInsetsPadding(
                        androidx.compose.foundation.layout.WindowInsets.navigationBars
                            .union(androidx.compose.foundation.layout.WindowInsets.ime))
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp).fillMaxWidth()
                .then(if (valid && !busy) Modifier.accentPill(RoundedCornerShape(26.dp))
                else Modifier.glassSubtle(RoundedCornerShape(26.dp)))
                .combinedClickable(enabled = valid && !busy) {
                    // submitListingForm is given the busy and error states, so it can
                    // update this form's state while it runs.
                    submitListingForm(editing, existing, priceVal, vm, shownPhoto, busyState, errorState, mutableStateOf(selectedRegion), mutableStateOf(location), mutableStateOf(title), mutableStateOf(category), mutableStateOf(condition), mutableStateOf(description), mutableStateOf(photoB64), mutableStateOf(photoThumb), context)
                }
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center,
        ) {
            // busy is checked first, so the saving label replaces the edit or create label while a
            // submit runs.
            Text(
                when { busy -> "Menyimpan…"; editing -> "Simpan Perubahan"; else -> "Pasang Iklan" },
                color = if (valid && !busy) Color.White else inkMuted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shared card wrapper: full width, glass card background, 14 dp inner padding and 8 dp between
 * children. Content runs in ColumnScope.
 */
@Composable
private fun FormCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .glassCard(RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Small bold secondary-colour caption placed above each field.
 */
@Composable
private fun FormLabel(text: String) =
    Text(text, color = inkSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)

/**
 * Single-line text field with a placeholder hint, sharing the form's colours and rounded shape.
 */
@Composable
private fun FormField(value: String, onChange: (String) -> Unit, hint: String) {
    TextField(
        value = value, onValueChange = onChange, singleLine = true,
        placeholder = { Text(hint, fontSize = 14.5.sp) },
        modifier = Modifier.fillMaxWidth(), colors = formFieldColors(),
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * White containers in both focus states with transparent indicators, so no underline is drawn and
 * the rounded shape alone frames each field.
 */
@Composable
private fun formFieldColors() = androidx.compose.material3.TextFieldDefaults.colors(
    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
    focusedTextColor = inkText, unfocusedTextColor = inkText,
    cursorColor = SkyCyan, focusedPlaceholderColor = inkMuted, unfocusedPlaceholderColor = inkMuted,
)

/**
 * Passes the label and a PillChip built from the same arguments to Pill.
 */
@Composable
private fun MarketplacePill(label: String, selected: Boolean, onClick: () -> Unit) {
    Pill(label) { PillChip(label, selected, onClick) }
}

/**
 * Posts the block to the main looper through a new Handler. It returns at once, and the block runs
 * later even when called from the main thread.
 */
private fun withMain(block: () -> Unit) {
    android.os.Handler(android.os.Looper.getMainLooper()).post(block)
}

/**
 * Overload driven by a passed-in item and region list rather than the view model. Its state uses
 * unkeyed remember, so it keeps its values for as long as this call site stays in composition.
 */
@Composable internal fun ListingFormScreen(existing: ListingItem?, regions: List<Region>, onBack: () -> Unit, onPublish: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var title by remember { mutableStateOf(existing?.title ?: "") }
    // Unlike the other overload, an existing price of 0 is shown as "0" instead of an empty field.
    var priceDigits by remember { mutableStateOf(if (existing != null) existing.price.toString() else "") }
    // Defaults here are "electronics" and "good", different strings from the other overload's
    // Elektronik and Bekas.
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
        processingPhoto = true
        scope.launch {
            // The setters for photo, thumbnail, error and processing flag are passed as callbacks,
            // so compressListingPhoto writes results back into this form's state.
            compressListingPhoto(context, uri, { photoB64 = it }, { photoThumb = it }, { error = it }) { processingPhoto = it }
        }
    }
    // GetContent hands back null when the user cancels, and that case is ignored, leaving the
    // current photo.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        pickPhoto(uri)
    }

    // This overload falls back to the existing thumbnail, not the full image.
    val currentPhoto = photoB64 ?: existing?.thumbB64
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            // Photo (required)
            Box(
                Modifier.fillMaxWidth().height(210.dp).glass(RoundedCornerShape(24.dp)).combinedClickable(onClick = { pickImage.launch("image/*") }),
                contentAlignment = Alignment.Center
            ) {
                if (currentPhoto != null) {
                    // A media key is passed only while the stored photo is shown; a newly picked
                    // photo gets none.
                    ListingPhoto(
                        currentPhoto, Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)),
                        mediaKey = if (photoB64 == null && existing != null) "listing_${existing.id}_full" else null
                    )
                } else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Add, null, tint = skyHeaderDark, modifier = Modifier.size(34.dp))
                    // The processing text appears only while no photo is shown yet. Once any photo
                    // exists, the image replaces this column.
                    Text(if (processingPhoto) "Memproses foto\u2026" else "Tambah Foto (wajib)", color = skyHeaderDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        item {
            // Region dropdown
            Box(Modifier.fillMaxWidth()) {
                var expanded by remember { mutableStateOf(false) }
                // The chip shows the chosen region's name or a prompt, and is never drawn as
                // selected. Tapping it opens the menu, whose expanded state lives inside this
                // item.
                PillChip(selectedRegion?.name ?: "Pilih region", false) { expanded = true }
                // Picking an entry sets both selectedRegion and the location text to the region's
                // name.
                DropdownMenu(expanded, { expanded = false }, modifier = Modifier.widthIn(min = 240.dp).background(SkySheet)) {
                    regions.forEach { region ->
                        DropdownMenuItem(text = { Text(region.name, color = SkyHeaderTitle) }, onClick = { selectedRegion = region; location = region.name })
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each entry in listingConditions is called to get a (value, label) pair. The chip
                // matching the current condition value is drawn as selected.
                listingConditions.forEach { fn -> val (cond, label) = fn(); PillChip(label, condition == cond) { condition = cond } }
            }
        }
    }
}

/**
 * Filled pill chip: selected uses skyPrimary with white text, otherwise the pill fill and border
 * colours.
 */
@Composable
private fun PillChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) skyPrimary else SkyPillFill
    val border = if (selected) skyPrimary else SkyPillBorder
    // Clip comes before background and border so both follow PillShape. Padding comes after
    // clickable, so the whole padded area responds to taps.
    Text(label, color = if (selected) androidx.compose.ui.graphics.Color.White else skyHeaderDark,
        modifier = Modifier.clip(PillShape).background(bg).border(1.5.dp, border, PillShape).clickable { onClick() }.padding(horizontal = 12.dp, vertical = 8.dp),
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Reads the current delete target from its holder.
 */
private fun deleteTargetValue(state: MutableState<ListingItem?>): ListingItem? = state.value

/**
 * Writing null here is how the confirmation is cleared.
 */
private fun setDeleteTarget(state: MutableState<ListingItem?>, item: ListingItem?) { state.value = item }

/**
 * Reads the last measured marketplace cache size, null until one is written.
 */
private fun marketplaceBytesValue(state: MutableState<Long?>): Long? = state.value

private fun setMarketplaceBytes(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun refreshMarketplaceBytes(
    scope: CoroutineScope,
    context: Context,
    marketplaceBytes: MutableState<Long?>,
) {
    // The load runs in a coroutine, so this returns at once and marketplaceBytes changes only when
    // its measured size is written.
    scope.launch {
        // The measured value is written from whatever dispatcher the given scope uses.
        setMarketplaceBytes(marketplaceBytes, marketplaceCacheBytes(context))
    }
}

// Deletes the listing, closes the confirmation and tells the user.
internal fun deleteListingAndClear(
    vm: AppViewModel,
    listing: ListingItem,
    context: android.content.Context,
    deleteTarget: MutableState<ListingItem?>,
) {
    // Deletion is requested first, then the target is cleared; no result from deleteListing is
    // read before the toast.
    vm.deleteListing(listing.id)
    setDeleteTarget(deleteTarget, null)
    Toast.makeText(context, "Iklan dihapus.", Toast.LENGTH_SHORT).show()
}

/**
 * Rounded glass action pill; danger switches the label to badgeRose, and the whole padded box
 * takes taps.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MyListingAction(label: String, danger: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.glassSubtle(RoundedCornerShape(50))
            .combinedClickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            label,
            color = if (danger) badgeRose else skyHeaderDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
