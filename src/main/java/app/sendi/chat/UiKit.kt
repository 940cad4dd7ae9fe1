/*
 * Builds the shared Compose pieces that several screens reuse, from headers and chat rows to
 * listing cards and system pickers. Most pieces hold no state of their own: text, flags and
 * callbacks come in from the caller, and taps go back out through those callbacks. The state kept
 * here is what remember and produceState hold, such as a decoded photo bitmap or a lambda wrapping
 * an activity-result launcher. Base64 photos are decoded inside produceState's coroutine by
 * rememberPhotoBitmap before reaching Image, and picker results reach the caller only when a Uri
 * came back.
 */
package app.sendi.chat

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* Potongan UI bersama yang dipakai lintas layar. */

// Header layar turunan: tombol kembali, judul, subjudul opsional.
@Composable
fun SubHeader(title: String, subtitle: String? = null, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 4.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button only forwards to onBack; the navigation itself belongs to the caller.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali", tint = skyHeaderDark)
        }
        // weight(1f) gives the text column all the width left after the button, so a long title
        // ellipsizes on one line instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(title, color = inkText, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null, empty or whitespace-only subtitle removes the second line entirely, so the
            // header keeps a single-line height.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = inkSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Judul bagian dalam daftar ("DAFTAR KONTAK").
@Composable
fun SectionHeader(text: String) {
    Text(text, color = inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp))
}

// Foto profil bulat; tanpa foto tampil huruf awal.
@Composable
fun Avatar(photoB64: String?, contentDescription: String, fallbackInitials: String, size: Dp) {
    // Asks for a bitmap at maxDim 256 with no media key; it stays null until decoding finishes, so
    // the initials show first and the photo replaces them.
    val bmp = rememberPhotoBitmap(photoB64, 256, null)
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(accentBrush),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) {
            Image(bmp.asImageBitmap(), contentDescription, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Initials scale with the avatar: at 46 dp the text is 46 × 0.38 ≈ 17.5 sp.
            Text(fallbackInitials, color = Color.White, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Baris daftar obrolan/kontak.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatRow(
    name: String,
    lastMessage: String,
    lastTime: String,
    unread: Int,
    isOnline: Boolean,
    pinned: Boolean,
    muted: Boolean,
    online: Boolean,
    profile: UserProfile?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    invite: Boolean = false,
    contentAlpha: Float = 1f,
    isFile: Boolean = false,
    isAi: Boolean = false,
    isOfficial: Boolean = false,
    meOfficial: Boolean = false,
    aiEffect: Boolean = false,
    mood: String = "",
) {
    // alpha is applied before glass, so the background fades along with the content;
    // combinedClickable comes before padding, so the padding is part of the tap and long-press
    // area.
    Row(
        modifier = Modifier.fillMaxWidth().alpha(contentAlpha).glass(RoundedCornerShape(22.dp), elevation = 3.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.BottomEnd) {
            // Initials come from the profile when there is one, otherwise from the first character
            // of name uppercased, and "S" when name is blank.
            Avatar(visiblePhotoB64(profile, SendiApi.uid ?: ""), name, profile?.initials ?: name.take(1).uppercase().ifBlank { "S" }, 46.dp)
            // The green dot needs both isOnline and online to be true; either one false hides it.
            if (isOnline && online) Box(Modifier.size(12.dp).clip(CircleShape).background(onlineGreen))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize to leave room for
                // the AI tag, without stretching a short name across the row.
                NameWithBadge(name, verified = false, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f, fill = false), official = isOfficial)
                // The tag shows when either isAi or aiEffect is set.
                if (isAi || aiEffect) {
                    Spacer(Modifier.width(5.dp))
                    Text("AI", color = skyHeaderDark, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            // When lastMessage is blank the mood text stands in; with the default empty mood the
            // line shows nothing but still takes one line of height.
            Text(
                lastMessage.ifBlank { mood },
                color = if (invite) skyHeaderDark else inkSecondary, fontSize = 12.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            if (lastTime.isNotBlank()) Text(lastTime, color = inkMuted, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (muted) Icon(Icons.Filled.VolumeOff, "Dibisukan", Modifier.size(14.dp), tint = inkMuted)
                if (pinned) Icon(Icons.Filled.PushPin, "Disematkan", Modifier.size(14.dp), tint = inkMuted)
                // Zero or negative counts show no badge; above 99 the badge is capped, so 100
                // shows "99+" while 99 shows "99".
                if (unread > 0) {
                    Spacer(Modifier.width(4.dp))
                    Box(Modifier.clip(RoundedCornerShape(50)).background(skyPrimary).padding(horizontal = 7.dp, vertical = 1.dp)) {
                        Text(if (unread > 99) "99+" else "$unread", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// Wadah pil untuk menu aksi kecil.
@Composable
fun BarPill(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The caller's modifier goes first, so its size and position rules apply outside the glass
    // background and the inner padding.
    Row(
        modifier = modifier.glass(RoundedCornerShape(50), heavy = true).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

// Satu aksi (ikon + label) di dalam BarPill.
@Composable
fun BarPillAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    active: Boolean = false,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // The order of the branches settles ties: a disabled action is muted even if destructive or
    // active, and destructive wins over active.
    val tint = when {
        !enabled -> inkMuted
        destructive -> badgeRose
        active -> skyPrimary
        else -> skyHeaderDark
    }
    // clickable(enabled = enabled) drops taps while disabled, so onClick never runs for a muted
    // action.
    Column(
        modifier = Modifier.clip(RoundedCornerShape(50)).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = tint)
        Text(label, color = tint, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Kolom cari bergaya kaca.
@Composable
fun GlassSearchBar(query: String, onQueryChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().glassSubtle(RoundedCornerShape(50)).padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = inkMuted)
        // Container and indicator colours are transparent, so the rounded glassSubtle background
        // behind the row is the only field background visible.
        TextField(
            value = query, onValueChange = onQueryChange, singleLine = true,
            modifier = Modifier.weight(1f),
            placeholder = { Text(placeholder, color = inkMuted, fontSize = 12.sp) },
            colors = TextFieldDefaults.colors(
                focusedTextColor = inkText, unfocusedTextColor = inkText,
                focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // The clear button appears only while there is text and empties the query through
        // onQueryChange, so the caller's state stays the single source of the query.
        if (query.isNotEmpty()) IconButton(onClick = { onQueryChange("") }) {
            Icon(Icons.Filled.Close, "Hapus pencarian", Modifier.size(18.dp), tint = inkMuted)
        }
    }
}

// Lingkaran progres di tengah wadahnya.
@Composable
fun BoxScope.ProgressRingOverlay(size: Dp) {
    // As a BoxScope extension it can only be placed inside a Box, where align centres it whatever
    // the box's size.
    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(size), color = skyPrimary, strokeWidth = 2.5.dp)
}

// Kartu foto iklan dengan lapisan kontrol di atasnya.
@Composable
fun ImageCard(
    photoB64: String?,
    mediaKey: String?,
    height: Dp,
    loading: Boolean,
    overlay: @Composable BoxScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    // Children draw in order: photo or placeholder icon, then the progress ring, then overlay on
    // top, so the overlay controls are never covered by the ring.
    Box(modifier.height(height).glass(RoundedCornerShape(22.dp))) {
        // Only null switches to the placeholder icon; any non-null string, even a blank one, goes
        // to ListingPhoto.
        if (photoB64 != null) {
            ListingPhoto(photoB64, Modifier.fillMaxSize(), mediaKey = mediaKey)
        } else {
            Icon(Icons.Filled.Storefront, null, Modifier.size(40.dp).align(Alignment.Center), tint = inkMuted)
        }
        if (loading) ProgressRingOverlay(size = 30.dp)
        overlay()
    }
}

// Pil berlabel: label menjadi kunci identitas isinya.
@Composable
fun Pill(label: String, content: @Composable () -> Unit) {
    // key(label) ties the content's remembered state to the label: when the label changes,
    // everything remembered inside is dropped and built fresh, and pills with different labels
    // never share state.
    key(label) { content() }
}

// Satu baris di "Iklan Saya": foto, judul, harga, lalu aksi edit/terjual/hapus.
@Composable
fun ListingRow(listing: ListingItem, vm: AppViewModel, deleteTarget: MutableState<ListingItem?>) {
    Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail is preferred, with the full image as the fallback; maxDim = 256 is
            // passed for the 64 dp slot.
            ListingPhoto(listing.thumbB64 ?: listing.imgB64, Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)), maxDim = 256)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(listing.title, color = inkText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(formatPrice(listing.price), color = skyHeaderDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Only the exact status "sold" reads as sold; any other value shows as active, and
                // the toggle label below uses the same test.
                Text(if (listing.status == "sold") "Terjual" else "Aktif", color = inkMuted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each action is remembered per listing, so recompositions reuse the same instance
            // while a different listing value builds new ones bound to it.
            val edit = remember(listing) { OpenCreateListingAction(vm, listing) }
            val toggle = remember(listing) { ToggleListingSoldAction(vm, listing) }
            val delete = remember(listing) { SetDeleteTargetAction(listing, deleteTarget) }
            RowAction(Icons.Filled.Edit, "Edit", edit)
            RowAction(null, if (listing.status == "sold") "Tandai aktif" else "Tandai terjual", toggle)
            // danger only recolours the label; this action passes no icon.
            RowAction(null, "Hapus", delete, danger = true)
        }
    }
}

@Composable
private fun RowAction(icon: ImageVector?, label: String, onClick: () -> Unit, danger: Boolean = false) {
    Row(
        Modifier.glassSubtle(RoundedCornerShape(50)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon the spacer is skipped too, so text-only actions have no leading gap.
        if (icon != null) { Icon(icon, null, Modifier.size(14.dp), tint = skyHeaderDark); Spacer(Modifier.width(4.dp)) }
        Text(label, color = if (danger) badgeRose else skyHeaderDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun DeleteLabel() { Text("Hapus", color = badgeRose) }

@Composable
fun CancelLabel() { Text("Batal") }

@Composable
fun DeleteDialogTitle() { Text("Hapus iklan?") }

// Satu berkas font di pemilih font.
@Composable
fun FontPickerItem(entry: FontFileEntry, onPickedUri: (Uri) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onPickedUri(entry.uri) }.padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.TextFields, null, Modifier.size(20.dp), tint = skyPrimary)
        Spacer(Modifier.width(12.dp))
        Text(entry.name, color = inkText, fontSize = 14.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(formatFontSize(entry.size), color = inkMuted, fontSize = 11.5.sp)
    }
}

// Bitmap dari foto base64 (lewat ImageCache); null selama belum ter-decode atau tanpa foto.
@Composable
fun rememberPhotoBitmap(b64: String?, maxDim: Int, mediaKey: String?): Bitmap? {
    val context = LocalContext.current
    // produceState restarts whenever b64, maxDim or mediaKey changes and starts from null, so a
    // new photo first yields null before its bitmap arrives.
    val bmp by produceState<Bitmap?>(null, b64, maxDim, mediaKey) {
        // Blank input skips the cache entirely. The cache key joins the content key and the size,
        // so the same photo at 256 and at 1024 gives two entries, "<contentKey>@256" and
        // "<contentKey>@1024". The cache is handed the application context rather than the
        // activity's.
        value = if (b64.isNullOrBlank()) null
        else ImageCache.load(context.applicationContext, "${ImageCache.contentKey(b64)}@$maxDim", b64, maxDim, mediaKey)
    }
    return bmp
}

// Pemilih dokumen sistem; kegagalan membuka pemilih dicatat, bukan crash.
@Composable
fun rememberGuardedDocumentPicker(onPicked: (Uri) -> Unit): (Array<String>) -> Unit {
    // A null Uri, as when the user backs out of the picker, is dropped, so onPicked only ever sees
    // a picked document.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onPicked(uri)
    }
    // The wrapper is remembered per launcher, so callers get the same function across
    // recompositions.
    return remember(launcher) {
        { types: Array<String> ->
            try {
                // The types array is the list of MIME types OpenDocument filters by. Diagnostics
                // are cleared only after launch returned without throwing.
                launcher.launch(types)
                PickerDiagnostics.clear()
            } catch (t: Throwable) {
                // Any Throwable from launch, such as no activity being able to handle the request,
                // is recorded under this label instead of crashing the screen.
                PickerDiagnostics.record("Pemilih dokumen", t)
            }
        }
    }
}

// Pemilih foto bawaan sistem (Photo Picker), dijaga sama seperti pemilih dokumen.
@Composable
fun rememberSystemPhotoPickerLauncher(onPicked: (Uri) -> Unit): () -> Unit {
    // As with the document picker, a cancelled pick gives null and never reaches onPicked.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onPicked(uri)
    }
    return remember(launcher) {
        {
            try {
                // ImageOnly limits the picker to images; clearing and recording follow the same
                // order as in the document picker.
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                PickerDiagnostics.clear()
            } catch (t: Throwable) {
                PickerDiagnostics.record("Pemilih foto sistem", t)
            }
        }
    }
}
