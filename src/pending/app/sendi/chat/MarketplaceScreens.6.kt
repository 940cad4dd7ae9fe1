package app.sendi.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // A null listing renders only this notice and returns before any seller lookup or profile
    // warm-up.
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
    // Ownership is decided only by comparing sellerId with myUid. Both the action icons and the
    // bottom button depend on it.
    val mine = listing.sellerId == myUid
    val seller = vm.profiles[listing.sellerId]
    // Keyed on sellerId, so the profile warm-up runs once per seller, not on every recomposition.
    // Until vm.profiles holds that seller, seller is null. The card then shows "?" initials, the
    // generic "Penjual" name and no badges.
    LaunchedEffect(listing.sellerId) { vm.warmProfile(listing.sellerId) }
    // A missing profile or favorites list counts as not favorited.
    val isFavorite = vm.myProfile?.favorites?.contains(listing.id) ?: false
    // Padding comes after verticalScroll, so the 28 dp bottom gap sits inside the scrolled
    // content. It is reached at the end of the scroll instead of staying fixed under the sheet.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The test tag embeds the listing id, so each full-size photo can be found on its own.
        ListingPhoto(
            b64 = listing.imgB64,
            modifier = Modifier.fillMaxWidth().height(260.dp),
            testTag = "listing_${listing.id}_full",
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
                // The status is matched against the literal "sold". Any other value, including a
                // different case, shows no badge and leaves the chat button active.
                if (listing.status == "sold") {
                    Box(modifier = Modifier.background(badgeRose, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
                        Text("TERJUAL", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                // Non-owners get a favorite toggle and a report menu.
                if (!mine) {
                    IconButton(onClick = { vm.toggleFavorite(listing.id) }) {
                        Icon(
                            imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = "Favorit",
                            tint = if (isFavorite) badgeRose else inkSecondary,
                        )
                    }
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { showMenu.value = true }) {
                            // Three 1.5 dp bars at top, centre and bottom of a 22 dp box draw the
                            // menu glyph.
                            Box(modifier = Modifier.size(22.dp)) {
                                Box(modifier = Modifier.fillMaxWidth().height(1.5.dp).align(Alignment.TopCenter).background(inkSecondary))
                                Box(modifier = Modifier.fillMaxWidth().height(1.5.dp).align(Alignment.Center).background(inkSecondary))
                                Box(modifier = Modifier.fillMaxWidth().height(1.5.dp).align(Alignment.BottomCenter).background(inkSecondary))
                            }
                        }
                        // The menu sits in the same Box as its button, so it drops down anchored
                        // to the icon.
                        DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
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
            Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                DetailChip(label = listing.condition)
                DetailChip(label = listing.category)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.LocationOn, null, modifier = androidx.compose.ui.Modifier.size(14.dp), tint = inkMuted)
                Spacer(modifier = Modifier.width(4.dp))
                // A blank location label falls back to "Indonesia", so the row never starts with a
                // bare separator.
                val locLabel = listing.locationFullLabel.ifBlank { "Indonesia" }
                val timeLabel = relativeTime(listing.createdAt)
                Text("$locLabel • $timeLabel", color = inkSecondary, fontSize = 12.sp)
            }
            // The whole description block, heading included, is left out when the text is blank.
            if (listing.description.isNotBlank()) {
                Spacer(modifier = Modifier.height(14.dp))
                Text("Deskripsi", color = inkText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(4.dp))
                Text(listing.description, color = inkText, fontSize = 14.sp)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Seller card: avatar, name with verified/official badges.
            Row(modifier = Modifier.fillMaxWidth().glassSubtle(RoundedCornerShape(18.dp)).padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Avatar(visiblePhotoB64(seller, vm.myUid ?: ""), seller?.displayLabel ?: "", seller?.initials ?: "?", 44.dp)
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    val name = if (seller != null) vm.nameFor(seller) else "Penjual"
                    // Both badges are off while the seller profile is not loaded.
                    NameWithBadge(name, seller != null && vm.isVerified(seller.uid), 14.sp, FontWeight.SemiBold, inkText, isOfficial = seller != null && vm.isOfficial(seller.uid))
                }
                Text("Penjual", color = inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The owner check comes before the sold check. An owner sees "Ini iklan kamu" even on
            // a sold listing, and only non-owners see "Sudah terjual".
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
                Box(
                    modifier = Modifier.fillMaxWidth().accentPill(RoundedCornerShape(26.dp))
                        .combinedClickable(enabled = !sellerThreadOpening, onClick = {
                            chatSellerTapped.value = true
                            onChatSeller(listing.sellerId)
                        })
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(if (chatSellerTapped.value) "Membuka chat…" else "Chat Penjual", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
