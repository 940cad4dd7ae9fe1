/*
 * Compose screens and widgets for a marketplace: listing photos with a decode placeholder, a
 * region picker, listing cards, a listing detail bottom sheet, the submit step of the listing
 * form, shared form styling, and the user's own listings screen. Composables read listings,
 * profiles and the user id from AppViewModel on each recomposition. User actions go back out
 * through view-model calls or caller callbacks. Screen flags such as menu, report, thanks, "chat
 * tapped" and delete target live in MutableState holders that a composable creates with remember.
 * Those holders are passed as objects to helper functions, which flip `.value` to open or close
 * dialogs. Navigation back is done through vm.pop().
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import android.content.Context
import android.widget.Toast
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

/**
 * Fixed, ordered list of six category labels, declared at file level so every screen shares the
 * same set and order.
 */
val ListingCategories = listOf("Elektronik", "Otomotif", "Fashion", "Gadget", "Hobi", "Lainnya")

/**
 * Draws a listing photo cropped to the caller's bounds, or a storefront placeholder while no
 * bitmap is available. maxDim and mediaKey go unchanged to rememberPhotoBitmap; ListingCard lowers
 * maxDim to 512 for grid thumbnails, and the detail sheet keeps the 1024 default.
 */
@Composable
fun ListingPhoto(
    b64: String?,
    modifier: Modifier = Modifier,
    maxDim: Int = 1024,
    mediaKey: String? = null,
) {
    // The bitmap comes from rememberPhotoBitmap with the same three inputs. Whenever it yields
    // null, the placeholder branch below is drawn instead.
    val bmp = rememberPhotoBitmap(b64, maxDim, mediaKey)
    if (bmp != null) {
        // ContentScale.Crop fills the whole modifier area and trims the overflow, so the caller's
        // size decides the shape: 1.15 aspect ratio on cards, 260dp tall in the detail sheet.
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
            // The placeholder Box reuses the caller's modifier, so it takes the same size and clip
            // as the image it stands in for, and the layout does not jump when decoding finishes.
            Icon(Icons.Filled.Storefront, null, Modifier.size(34.dp), tint = inkMuted)
            if (b64 != null) ProgressRingOverlay(size = 26.dp)
        }
    }
}

/**
 * Static notice shown in the marketplace tab: a storefront icon above a bold heading and a muted
 * explanation line, all centred inside 32dp padding.
 */
@Composable
fun MarketplaceTab(vm: AppViewModel) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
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

// ═══════════════════════════════════════════════════════════════════════════
// UI
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun RegionPickerDialog(onDismiss: () -> Unit, onSelect: (Region) -> Unit) {
    // Regions.search and Regions.all both take a Context, so it is read once here from the
    // composition.
    val context = LocalContext.current
    // The query lives only as long as the dialog is in composition, so each reopening starts from
    // an empty search.
    var query by remember { mutableStateOf("") }
    // Short queries show the first regions alphabetically instead of searching
    val results = remember(query) {
        // Worked cases: "b" trims to length 1 and shows the first 80 regions by name. " Ba" trims
        // to "Ba", length 2, and asks Regions.search for at most 40 matches. The untrimmed query
        // is what gets passed to the search.
        if (query.trim().length >= 2) Regions.search(context, query, 40)
        else Regions.all(context).sortedBy { it.name }.take(80)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Tutup") } },
        title = { Text("Pilih area") },
        text = {
            Column {
                GlassSearchBar(query = query, onQueryChange = { query = it }, placeholder = "Cari kota/kabupaten…")
                Spacer(Modifier.height(10.dp))
                // A fixed 320dp list height keeps the AlertDialog from growing with the result
                // count. The list scrolls inside that height.
                LazyColumn(modifier = Modifier.height(320.dp)) {
                    // A tap only reports the region through onSelect. The dialog does not close
                    // itself, so the caller must call onDismiss or remove the dialog.
                    items(results) { r ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onSelect(r) }.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A kind of exactly "city" gets the city emoji prefix. Every other
                            // kind, including unknown ones, gets the pin prefix.
                            Text(
                                (if (r.kind == "city") "🏙  " else "📍  ") + r.label,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        },
    )
}

// Content of the region picker list: an "all locations" entry that clears the selection,
// followed by one entry per matching region.
@OptIn(ExperimentalFoundationApi::class)
private fun regionPickerListContent(
    results: List<Region>,
    onSelect: (Region?) -> Unit,
    lazyColumnScope: LazyListScope
) {
    // This is a plain function that adds items to the given LazyListScope, so it must be called
    // from inside a LazyColumn content lambda. The fixed first row always sends null, whatever the
    // search results are.
    lazyColumnScope.item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = { onSelect(null) })
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = skyHeaderDark
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Semua lokasi",
                fontSize = 14.sp,
                color = inkText,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // Items are keyed by fullLabel. LazyColumn requires unique keys, so two regions with the same
    // fullLabel in one result list would break the list.
    lazyColumnScope.items(results, key = { it.fullLabel }) { region ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = { onSelect(region) })
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = region.fullLabel,
                fontSize = 14.sp,
                color = inkText
            )
        }
    }
}

/**
 * Filter-style pill. The active state swaps the background to accentPill and the text to white
 * semi-bold. The inactive state uses glassSubtle with inkSecondary medium text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MarketplacePill(label: String, active: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a 50 percent corner radius, which gives fully rounded ends at any
    // width.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .then(
                if (active) Modifier.accentPill(shape) else Modifier.glassSubtle(shape)
            )
            .combinedClickable(onClick = { onClick() })
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
            color = if (active) Color.White else inkSecondary
        )
    }
}

/**
 * Grid card for one listing. The photo uses thumbB64 when present, otherwise imgB64, and the
 * mediaKey suffix follows the same choice. For example, listing "abc" with a thumbnail is keyed
 * "listing_abc_thumb" and without one "listing_abc_full", so a 512px thumbnail decode is kept
 * apart from the full image.
 */
@Composable
private fun ListingCard(listing: ListingItem, isMine: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(20.dp))
            .combinedClickable(onClick = { onClick() })
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Show the thumbnail when present, otherwise the full image.
        ListingPhoto(
            b64 = listing.thumbB64 ?: listing.imgB64,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.15f)
                .clip(RoundedCornerShape(14.dp)),
            maxDim = 512,
            mediaKey = "listing_${listing.id}_${if (listing.thumbB64 != null) "thumb" else "full"}",
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        Text(
            text = formatPrice(listing.price),
            color = skyHeaderDark,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // The fixed 32dp height holds two 12sp lines, so one-line and two-line titles give cards
        // of equal height and the price rows stay aligned across the grid.
        Text(
            text = listing.title,
            color = inkText,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.height(32.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = inkMuted,
            )
            androidx.compose.foundation.layout.Spacer(Modifier.width(2.dp))
            // A blank locationLabel falls back to "Indonesia", so the location row is never empty.
            Text(
                text = listing.locationLabel.ifBlank { "Indonesia" },
                color = inkMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The "Iklanmu" tag appears only when the caller passes isMine. The card itself never
            // compares seller ids.
            if (isMine) {
                androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
                Text(
                    text = "• Iklanmu",
                    color = skyHeaderDark,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Bottom sheet for one listing, plus its report and thank-you dialogs drawn alongside it. The
 * listing is looked up by id on every recomposition, so if it disappears from vm.listings the
 * sheet falls back to the unavailable copy. The four flags are created here and handed to the
 * content and helper functions, which open and close the dialogs through them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListingDetailSheet(vm: AppViewModel, listingId: String, onDismiss: () -> Unit, onChatSeller: (String) -> Unit) {
    // When vm.myUid is null, the fallback string is used for the ownership check and is also what
    // later reaches visiblePhotoB64.
    val myUid = vm.myUid ?: ""
    val context = LocalContext.current
    // firstOrNull yields null for an id that is no longer listed. Both the sheet content and the
    // report dialog check for that.
    val listing = vm.listings.firstOrNull { it.id == listingId }
    // All four flags are remembered for the sheet's lifetime and start false. chatSellerTapped is
    // only ever set to true in this file, so the chat button stays disabled until the sheet leaves
    // composition.
    val showMenu   = remember { mutableStateOf(false) }
    val showReport = remember { mutableStateOf(false) }
    val showThanks = remember { mutableStateOf(false) }
    val chatSellerTapped = remember { mutableStateOf(false) }

    // ModalBottomSheet supplies a ColumnScope receiver. It is passed on explicitly as `this` to
    // the content function.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        ListingDetailSheetContent(listing, myUid, vm, onChatSeller, showMenu, showReport, chatSellerTapped, this)
    }

    // The report dialog is composed outside the sheet and only while a listing exists, so a report
    // cannot be started for a listing that has just vanished.
    if (isReportShown(showReport) && listing != null) {
        // The first reason in this list is the preselected default.
        val reasons = listOf("Penipuan","Barang terlarang","Spam","Harga tidak wajar","Lainnya")
        // Because this remember sits inside the if, it leaves composition when the dialog closes.
        // Each new report therefore starts again at the first reason.
        val selectedReason = remember { mutableStateOf(reasons[0]) }
        // Confirming delegates to listingDetailSheetSendReport, which closes this dialog before
        // sending the report.
        AlertDialog(
            onDismissRequest = { setReportShown(showReport, false) },
            confirmButton    = { TextButton(onClick = {
                listingDetailSheetSendReport(vm, listing, showReport, selectedReason, showThanks, context)
            }) { Text("Laporkan") } },
            dismissButton    = { TextButton(onClick = { setReportShown(showReport, false) }) { Text("Batal") } },
            title = { Text("Laporkan iklan") },
            text = {
                Column {
                    Text("Kenapa iklan ini kamu laporkan?",
                        color = inkSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    // Both a tap on the row and a tap on the radio button write the same state, so
                    // either one selects the reason.
                    reasons.forEach { reason ->
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable { selectedReason.value = reason }
                            .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // Exactly one button is selected at any time, because selection
                            // compares each reason with the single stored value.
                            RadioButton(
                                selected = selectedReason.value == reason,
                                onClick  = { selectedReason.value = reason },
                                colors   = RadioButtonDefaults.colors(selectedColor = skyHeaderDark))
                            Text(reason, color = inkText, fontSize = 14.sp)
                        }
                    }
                }
            }
        )
    }

    // Shown after onDone of the report call sets showThanks. OK and outside dismissal both just
    // clear the flag.
    if (isThanksShown(showThanks)) {
        AlertDialog(
            onDismissRequest = { setThanksShown(showThanks, false) },
            confirmButton    = { TextButton(onClick = { setThanksShown(showThanks, false) }) { Text("OK") } },
            title = { Text("Terima kasih") },
            text  = { Text("Laporan kamu sudah kami terima.") }
        )
    }
}

/**
 * Thin getters and setters over the sheet's flags. Each one reads or writes .value and adds no
 * other logic.
 */
private fun isMenuShown(showMenu: MutableState<Boolean>): Boolean = showMenu.value

private fun setMenuShown(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

private fun isReportShown(showReport: MutableState<Boolean>): Boolean = showReport.value

private fun setReportShown(showReport: MutableState<Boolean>, value: Boolean) {
    showReport.value = value
}

private fun isThanksShown(showThanks: MutableState<Boolean>): Boolean = showThanks.value

private fun setThanksShown(showThanks: MutableState<Boolean>, value: Boolean) {
    showThanks.value = value
}

private fun isChatSellerTapped(chatSellerTapped: MutableState<Boolean>): Boolean =
    chatSellerTapped.value

private fun setChatSellerTapped(chatSellerTapped: MutableState<Boolean>, value: Boolean) {
    chatSellerTapped.value = value
}

/**
 * Scrollable body of the detail sheet: photo, price row with sold badge and owner-only-excluded
 * actions, title, chips, location and age, description, seller card, and the bottom action. For a
 * missing listing it renders only the unavailable message and returns.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ListingDetailSheetContent(
    listing: ListingItem?,
    myUid: String,
    vm: AppViewModel,
    onChatSeller: (String) -> Unit,
    showMenu: MutableState<Boolean>,
    showReport: MutableState<Boolean>,
    chatSellerTapped: MutableState<Boolean>,
    sheetScope: ColumnScope,
) {
    // The early return guarantees that everything below works with a non-null listing.
    if (listing == null) {
        // Deleted or unavailable listings show neutral copy.
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp).padding(
                bottom = 24.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Iklan tidak tersedia.",
                color = inkText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Iklan ini mungkin sudah dihapus penjualnya.",
                color = inkSecondary,
                fontSize = 12.sp
            )
        }
        return
    }
    // Ownership is a plain equality between the seller id and the current user id. It decides both
    // the action icons and the bottom button.
    val mine = listing.sellerId == myUid
    // The seller profile may not be loaded yet. Until it is, seller is null and the card shows "?"
    // initials and the "Penjual" name.
    val seller = vm.profiles[listing.sellerId]
    // The effect is keyed by sellerId, so warmProfile runs once per seller shown rather than on
    // every recomposition.
    LaunchedEffect(listing.sellerId) { vm.warmProfile(listing.sellerId) }
    // The heart counts as not favorite when there is no profile or no favorites list.
    val isFavorite = vm.myProfile?.favorites?.contains(listing.id) ?: false
    // The outer Column scrolls, so long descriptions stay reachable inside the sheet. The 28dp
    // bottom padding keeps the action button clear of the sheet edge.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The media key embeds the listing id, so each full-size photo is cached on its own.
        ListingPhoto(
            b64 = listing.imgB64,
            modifier = Modifier.fillMaxWidth().height(260.dp),
            mediaKey = "listing_${listing.id}_full",
        )
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Price in the hero accent colour; the sold badge stays rose.
                Text(
                    text = formatPrice(listing.price),
                    color = skyHeaderDark,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f),
                )
                // The sold badge is shown only for status exactly "sold". Any other status shows
                // no badge.
                if (listing.status == "sold") {
                    Box(modifier = Modifier.background(badgeRose, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
                        Text("TERJUAL", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                // Non-owners get a favorite toggle and a report menu.
                if (!mine) {
                    // The tap only asks the view model to toggle. The filled or outlined icon
                    // changes once myProfile.favorites reflects the new state on a later
                    // recomposition.
                    IconButton(onClick = { vm.toggleFavorite(listing.id) }) {
                        Icon(
                            imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = "Favorit",
                            tint = if (isFavorite) badgeRose else inkSecondary,
                        )
                    }
                    Box(contentAlignment = Alignment.TopStart) {
                        // The menu glyph is drawn by hand: three 1.5dp bars aligned to the top,
                        // centre and bottom of a 22dp box.
                        IconButton(onClick = { showMenu.value = true }) {
                            Box(modifier = Modifier.size(22.dp)) {
                                Box(modifier = Modifier.fillMaxWidth().height(1.5.dp).align(Alignment.TopCenter).background(inkSecondary))
                                Box(modifier = Modifier.fillMaxWidth().height(1.5.dp).align(Alignment.Center).background(inkSecondary))
                                Box(modifier = Modifier.fillMaxWidth().height(1.5.dp).align(Alignment.BottomCenter).background(inkSecondary))
                            }
                        }
                        // The DropdownMenu sits in the same Box as the button, so it anchors to
                        // the button's position.
                        DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                            // The item closes the menu before raising the report flag, so only the
                            // report dialog is left open.
                            DropdownMenuItem(
                                text = {
                                    Text("Laporkan iklan")
                                },
                                onClick = { showMenu.value = false; showReport.value = true },
                            )
                        }
                    }
                }
            }
            Text(listing.title, color = inkText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            // The condition and the category are shown as two chips, 6dp apart.
            Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                DetailChip(label = listing.condition)
                DetailChip(label = listing.category)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.LocationOn, null, modifier = androidx.compose.ui.Modifier.size(14.dp), tint = inkMuted)
                Spacer(modifier = Modifier.width(4.dp))
                // A blank full location falls back to "Indonesia". The age text comes from
                // relativeTime applied to createdAt.
                val locLabel = listing.locationFullLabel.ifBlank { "Indonesia" }
                val timeLabel = relativeTime(listing.createdAt)
                Text("$locLabel • $timeLabel", color = inkSecondary, fontSize = 12.sp)
            }
            // The description heading and body are skipped entirely when the description is blank
            // or whitespace only.
            if (listing.description.isNotBlank()) {
                Spacer(modifier = Modifier.height(14.dp))
                Text("Deskripsi", color = inkText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(4.dp))
                Text(listing.description, color = inkText, fontSize = 14.sp)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Seller card: avatar, name with verified/official badges.
            Row(modifier = Modifier.fillMaxWidth().glassSubtle(RoundedCornerShape(18.dp)).padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The avatar photo is chosen by visiblePhotoB64 from the seller profile and the
                // current user id. The display label falls back to an empty string and the
                // initials to "?".
                Avatar(visiblePhotoB64(seller, vm.myUid ?: ""), seller?.displayLabel ?: "", seller?.initials ?: "?", 44.dp)
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    val name = if (seller != null) vm.nameFor(seller) else "Penjual"
                    // The verified and official badges are false while the seller profile is
                    // missing, so they never show for an unloaded seller.
                    NameWithBadge(name, seller != null && vm.isVerified(seller.uid), 14.sp, FontWeight.SemiBold, inkText, official = seller != null && vm.isOfficial(seller.uid))
                }
                Text("Penjual", color = inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Order matters: ownership is checked before the sold status, so an owner of a sold
            // listing still sees "Ini iklan kamu". Only a non-owner viewing an unsold listing gets
            // the chat button.
            if (mine) {
                // The owner sees a label instead of the chat button.
                Box(modifier = Modifier.fillMaxWidth().glassSubtle(RoundedCornerShape(26.dp)).padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                    Text("Ini iklan kamu", color = inkSecondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            } else if (listing.status == "sold") {
                Box(modifier = Modifier.fillMaxWidth().glassSubtle(RoundedCornerShape(26.dp)).padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                    Text("Sudah terjual", color = inkSecondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                // Disabled after the first tap so the chat is not opened twice.
                val sellerThreadOpening = chatSellerTapped.value
                // The click handler marks the flag and hands the seller id to onChatSeller. On
                // recomposition the flag disables the Box and switches the label, so a second tap
                // cannot fire.
                Box(
                    modifier = Modifier.fillMaxWidth().accentPill(RoundedCornerShape(26.dp))
                        .combinedClickable(enabled = !sellerThreadOpening, onClick = {
                            chatSellerTapped.value = true
                            onChatSeller(listing.sellerId)
                        })
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The label reads the same flag as the enabled check, so the text and the
                    // disabled state always change together.
                    Text(if (chatSellerTapped.value) "Membuka chat…" else "Chat Penjual", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Forwards a favorite toggle for the listing's id to the view model.
 */
private fun listingDetailSheetToggleFavorite(vm: AppViewModel, listing: ListingItem) {
    vm.toggleFavorite(listing.id)
}

/**
 * Marks the chat as opening, then asks vm.chatSeller for a chat. The callback receives the chat id
 * from the view model, not the seller id.
 */
private fun listingDetailSheetChatSeller(
    vm: AppViewModel,
    listing: ListingItem,
    chatSellerTapped: androidx.compose.runtime.MutableState<Boolean>,
    onChatSeller: (String) -> Unit,
) {
    chatSellerTapped.value = true
    vm.chatSeller(listing) { chatId -> onChatSeller(chatId) }
}

/**
 * Getter, setter and select helper over the chosen report reason. Selecting simply stores the
 * reason string.
 */
private fun listingDetailSheetSelectedReason(selectedReason: MutableState<String>): String = selectedReason.value

private fun setListingDetailSheetSelectedReason(
    selectedReason: MutableState<String>,
    value: String,
) {
    selectedReason.value = value
}

private fun listingDetailSheetSelectReason(
    reason: String,
    selectedReason: MutableState<String>,
) {
    setListingDetailSheetSelectedReason(selectedReason, reason)
}

/**
 * Sends a report with the currently selected reason. The dialog is hidden first, then
 * vm.reportListing runs. Success raises the thank-you dialog, and failure shows a long toast
 * asking the user to check the connection.
 */
private fun listingDetailSheetSendReport(
    vm: AppViewModel,
    listing: ListingItem,
    showReport: MutableState<Boolean>,
    selectedReason: MutableState<String>,
    showThanks: MutableState<Boolean>,
    context: Context,
) {
    // The dialog is closed before the request starts, so the Laporkan button cannot be pressed
    // again while the report is being sent.
    showReport.value = false
    vm.reportListing(
        listingId = listing.id,
        reason = listingDetailSheetSelectedReason(selectedReason),
        onDone = { showThanks.value = true },
        onError = {
            Toast.makeText(
                context,
                "Laporan gagal terkirim. Periksa koneksi lalu coba lagi.",
                Toast.LENGTH_LONG,
            ).show()
        },
    )
}

/**
 * Small rounded label on a glassSubtle background in the accent colour. The detail sheet uses it
 * for condition and category.
 */
@Composable
private fun DetailChip(label: String) {
    Box(
        modifier = Modifier
            .glassSubtle(RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            label,
            color = skyHeaderDark,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Submit handler of the listing form: updates an existing listing or creates a new one.
internal fun submitListingForm(editing: Boolean, existing: ListingItem?, priceValue: Long, vm: AppViewModel, currentPhoto: String?, busyDelegate: MutableState<Boolean>,
                              errorDelegate: MutableState<String?>, selectedRegionDelegate: MutableState<Region?>, locationDelegate: MutableState<String>, titleDelegate: MutableState<String>, categoryDelegate: MutableState<String>, conditionDelegate: MutableState<String>,
                              descriptionDelegate: MutableState<String>, photoB64Delegate: MutableState<String?>, photoThumbDelegate: MutableState<String?>, context: Context) {
                    // Property delegation over the passed MutableState objects lets the body read
                    // and write plain variables while the caller's state updates. Delegated
                    // properties cannot be smart-cast, which is why photoB64!! and photoThumb!!
                    // appear below despite their null checks.
                    var busy by busyDelegate
                    var error by errorDelegate
                    val selectedRegion by selectedRegionDelegate
                    val location by locationDelegate
                    val title by titleDelegate
                    val category by categoryDelegate
                    val condition by conditionDelegate
                    val description by descriptionDelegate
                    val photoB64 by photoB64Delegate
                    val photoThumb by photoThumbDelegate
                    // busy is set true and the previous error cleared before any request. Both the
                    // success and failure callbacks in each branch set busy back to false.
                    busy = true; error = null
                    // The picked region only counts while it still matches the typed location.
                    val sel = selectedRegion?.takeIf { it.name.equals(location.trim(), ignoreCase = true) }
                    // Example of the region match above: region "Bandung" with typed " bandung "
                    // keeps sel. Typed "Bandung Barat" drops it, so the name, type and province
                    // fields are sent as empty strings and only the typed text is stored. Editing
                    // needs both the flag and an existing listing; otherwise a new listing is
                    // created.
                    if (editing && existing != null) {
                        // Only the listed keys are sent, with title, description and location
                        // trimmed, so fields not in this map are left as they are on the stored
                        // listing.
                        val fields = hashMapOf<String, Any>(
                            "title" to title.trim(), "price" to priceValue, "category" to category, "condition" to condition,
                            "description" to description.trim(), "location" to location.trim(),
                            "locationName" to (sel?.name ?: ""), "locationType" to (sel?.type ?: ""), "locationProvince" to (sel?.province ?: ""))
                        // The photo keys are added only when a photo is held, so an edit without
                        // one leaves the stored image as it was. A thumbnail is never sent without
                        // its full image.
                        if (photoB64 != null) { fields["imgB64"] = photoB64!!; if (photoThumb != null) fields["thumbB64"] = photoThumb!! }
                        vm.updateListing(existing.id, fields, {
                            // On success: clear busy, save the used location on the profile (the
                            // region name if matched, else the trimmed text), show a toast, then
                            // pop the screen.
                            busy = false
                            // Remember the last used location on the profile.
                            vm.updateMyProfile(mapOf("lastListingLocation" to (sel?.name ?: location.trim())))
                            Toast.makeText(context, "Iklan diperbarui.", Toast.LENGTH_SHORT).show()
                            vm.pop()
                        }, { busy = false; error = it })
                    } else {
                        // The create path takes currentPhoto as the image, or an empty string when
                        // there is none, together with photoThumb. It does not read photoB64.
                        vm.createListing(title, priceValue, category, condition, description, location,
                            sel?.name ?: "", sel?.type ?: "", sel?.province ?: "",
                            currentPhoto ?: "", photoThumb,
                            {
                                // On success the create path clears busy, shows a short toast and
                                // pops the form. On failure the message goes into error for the
                                // form to display.
                                busy = false
                                Toast.makeText(context, "Iklan terpasang.", Toast.LENGTH_SHORT).show()
                                vm.pop()
                            }, { busy = false; error = it })
                    }
                }

/**
 * Wraps one form section in a full-width glass card with 24dp corners and 16dp padding.
 */
@Composable private fun FormCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(24.dp)).padding(16.dp),
        content = content
    )
}

/**
 * Section label, upper-cased before display, in small muted semi-bold text.
 */
@Composable private fun FormLabel(text: String) {
    Text(text.uppercase(), color = inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp, bottom = 6.dp))
}

/**
 * The unfocused indicator is transparent, so the underline in skyPrimary shows only on the focused
 * field.
 */
@Composable
private fun formFieldColors() = TextFieldDefaults.colors(
    focusedTextColor = inkText, unfocusedTextColor = inkText,
    focusedContainerColor = fieldContainerFocused, unfocusedContainerColor = fieldContainer,
    focusedIndicatorColor = skyPrimary, unfocusedIndicatorColor = Color.Transparent
)

/**
 * Full-width single-line text field using the shared form colours, with a muted 14sp placeholder.
 */
@Composable
private fun FormField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = inkMuted, fontSize = 14.sp) },
        colors = formFieldColors(),
        shape = RoundedCornerShape(14.dp),
        singleLine = true
    )
}

/** Layar "Iklan Saya": iklan milik user sendiri, bisa dihapus. */
@Composable
fun MyListingsScreen(vm: AppViewModel) {
    // System back pops this screen, the same as the header's back arrow.
    BackHandler { vm.pop() }

    val context = LocalContext.current
    // Coroutines from this scope are cancelled when the screen leaves composition, so a running
    // cache clear is cut short on exit.
    val scope = rememberCoroutineScope()
    // The user's own listings are found by comparing sellerId with this id.
    val myUid = vm.myUid ?: ""
    // The state object is kept as well as the delegate so that ListingRow and deleteListingAndClear
    // receive it and can set or clear the delete target.
    val deleteTargetState = remember { mutableStateOf<ListingItem?>(null) }
    // Writes through the delegate, such as dismiss and cancel, and writes made by ListingRow and
    // deleteListingAndClear through the state object, all hit the same holder.
    var deleteTarget by deleteTargetState
    // This filter runs again on every recomposition, so new or removed listings in vm.listings
    // appear here without extra wiring.
    val mine = vm.listings.filter { it.sellerId == myUid }

    // Cache foto marketplace: ukurannya dihitung off-main; tombol Bersihkan hanya
    // muncul kalau cache-nya ada isinya.
    val marketplaceBytesState = remember { mutableStateOf<Long?>(null) }
    // A null value means the size is still being computed. The label shows "Menghitung…" until
    // then.
    var marketplaceBytes by marketplaceBytesState
    LaunchedEffect(Unit) {
        // The size is measured once per entry into the screen, on the IO dispatcher so the disk
        // walk stays off the main thread.
        marketplaceBytes = withContext(Dispatchers.IO) { marketplaceCacheBytes(context) }
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        SubHeader(title = "Iklan Saya", subtitle = "Kelola iklan jualanmu", onBack = { vm.pop() })

        // Cache row: a label with the formatted size, plus a clear button.
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 4.dp)
                .fillMaxWidth().glassSubtle(shape = RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Cache foto marketplace", color = inkText, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                val label = marketplaceBytes?.let { "${BackupPrefs.formatSize(it)} di HP ini" } ?: "Menghitung…"
                Text(label, color = inkSecondary, fontSize = 11.sp)
            }
            // A null size is treated as zero, so the clear button stays hidden while the size is
            // unknown and when the cache is empty.
            if ((marketplaceBytes ?: 0L) > 0L) {
                // The clear call receives the size state holder along with the context and runs in
                // the screen scope, off the click handler.
                Box(
                    modifier = Modifier
                        .heightIn(min = 48.dp).glass(shape = RoundedCornerShape(50))
                        .combinedClickable(onClick = { scope.launch { clearMarketplaceCache(context, marketplaceBytesState) } })
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Bersihkan", color = skyHeaderDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // An empty list has two meanings: before vm.listingsLoaded it is still loading, and after
        // it the user simply has no listings.
        if (mine.isEmpty()) {
            Box(
                modifier = Modifier.padding(16.dp).fillMaxWidth().glassSubtle(shape = RoundedCornerShape(24.dp)).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (!vm.listingsLoaded) "Memuat iklan…" else "Kamu belum memasang iklan. Ketuk + Jual di Marketplace untuk mulai.",
                    color = inkSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by listing id. Each row gets the shared delete-target state so it
                // can raise the confirmation dialog.
                items(mine, key = { it.id }) { listing -> ListingRow(listing = listing, vm = vm, deleteTarget = deleteTargetState) }
            }
        }
    }

    // The confirmation dialog exists only while a target is set. Cancel and outside dismissal
    // clear it. Confirm hands the target and the state holder to deleteListingAndClear.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = { deleteListingAndClear(vm, target, context, deleteTargetState) }) { DeleteLabel() }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { CancelLabel() }
            },
            title = { DeleteDialogTitle() },
            text = { Text("Iklan \"${target.title}\" akan dihapus permanen dari Marketplace.") },
        )
    }
}
