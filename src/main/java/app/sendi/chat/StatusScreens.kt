/*
 * Two Compose screens for statuses: a full-screen viewer that pages sideways through one author's
 * statuses, and an editor that builds a text or photo status and hands it to the view model. In
 * the viewer, one value drives the progress bar, the header time, view marking and the bottom bar:
 * the current page, taken from the LazyRow's first visible index. The bottom bar lists viewers and
 * offers delete for your own statuses, or shows a reply field for anyone else's. StatusPage draws
 * one item and can fetch the full photo when the image cache reports it cleared.
 * CreateStatusScreen keeps every draft field in remembered state and allows posting only when the
 * active mode has content and no post is in flight.
 */
package app.sendi.chat

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* Status: penampil status satu penulis dan pembuat status baru. */

@Composable
fun StatusViewerScreen(vm: AppViewModel, authorUid: String) {
    // System back calls the same vm.pop() as the header arrow and the tap past the last page.
    BackHandler { vm.pop() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no signed-in uid, myUid is empty, so mine is true only when authorUid is also empty.
    val myUid = vm.myUid ?: ""
    val mine = authorUid == myUid
    // Urut dari yang paling lama, seperti cerita dibaca.
    val items = (if (mine) vm.myStatuses else vm.statuses.filter { it.uid == authorUid })
        .sortedWith(statusesNewestFirst).reversed()
    // The page index comes from the scroll state instead of separate state, so swipes, snaps and
    // tap-to-advance all move current the same way.
    val listState = rememberLazyListState()
    // derivedStateOf recomposes only when the first visible index changes, not on every scroll
    // pixel. Mid-swipe from page 0 to 1, the index stays 0 until item 0 has fully left the
    // viewport.
    val current by remember { derivedStateOf { listState.firstVisibleItemIndex } }
    // getOrNull yields null when items is empty or current is past the end, as after a delete
    // shrinks the list.
    val shown = items.getOrNull(current)
    // Keyed on the shown id, so a status is marked each time it becomes the visible page; own
    // statuses are never marked.
    LaunchedEffect(shown?.id) { if (shown != null && !mine) vm.markStatusViewed(shown.id) }
    // An empty list closes the viewer, both for an author with no statuses and after the last one
    // is deleted.
    LaunchedEffect(items.isEmpty()) { if (items.isEmpty()) vm.pop() }
    var reply by remember { mutableStateOf("") }
    var deleteTarget by remember { mutableStateOf<StatusItem?>(null) }
    val author = vm.profiles[authorUid]

    Column(Modifier.fillMaxSize().background(Color.Black).imePadding()) {
        // The subtitle is the shown status's relative time against vm.nowTick, or empty when
        // nothing is shown.
        SubHeader(if (mine) "Status saya" else vm.nameFor(author),
            shown?.createdAt?.let { relTimeVi(it.time, vm.nowTick) } ?: "", { vm.pop() })
        // Indikator posisi.
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // One segment per status; segments up to and including current are solid. With 4 items
            // and current 1, segments 0 and 1 are solid and 2 and 3 are at 30% alpha.
            items.forEachIndexed { i, _ ->
                Box(Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(50))
                    .background(if (i <= current) Color.White else Color.White.copy(alpha = 0.3f)))
            }
        }
        // Snap fling makes each swipe land on a whole page, so firstVisibleItemIndex matches the
        // page on screen.
        LazyRow(
            state = listState,
            flingBehavior = rememberSnapFlingBehavior(listState),
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // Item keys and content types come from helpers fed the item's id and type.
            items(
                count = items.size,
                key = statusViewerItemKey({ it.id }, items),
                contentType = statusViewerItemContentType({ it.type }, items),
            ) { i ->
                StatusPage(items[i], Modifier.fillParentMaxSize().clickable {
                    // Uses the tapped item's own index i, not current: it scrolls to i + 1, or
                    // closes the viewer on the last page.
                    scope.launch { if (i + 1 < items.size) listState.animateScrollToItem(i + 1) else vm.pop() }
                })
            }
        }
        // The bottom bar appears only while a status is on screen.
        if (shown != null) {
            if (mine) {
                // Yang sudah melihat status ini, lalu hapus.
                val viewers = vm.myStatusViews?.get(shown.id).orEmpty()
                Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
                    // The count covers all viewers, while the list below names at most the first
                    // 20.
                    Text("Dilihat ${viewers.size} orang", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    viewers.keys.take(20).forEach { uid ->
                        Text(vm.nameFor(vm.profiles[uid]), color = Color.White.copy(alpha = 0.8f), fontSize = 12.5.sp)
                    }
                    // Loads profiles for the viewer uids so nameFor can resolve them; reruns when
                    // the key set changes.
                    LaunchedEffect(viewers.keys) { vm.fetchProfiles(viewers.keys) }
                    // Delete only sets deleteTarget; the actual removal waits for the dialog's
                    // confirm.
                    TextButton(onClick = { deleteTarget = shown }) { Text("Hapus status", color = badgeRose) }
                }
            } else Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each edit is cut to MAX_MESSAGE_CHARS, so extra pasted characters are dropped.
                TextField(
                    value = reply, onValueChange = { reply = it.take(AppViewModel.MAX_MESSAGE_CHARS) },
                    modifier = Modifier.weight(1f), placeholder = { Text("Balas status…") }, singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        focusedContainerColor = Color.White.copy(alpha = 0.12f), unfocusedContainerColor = Color.White.copy(alpha = 0.12f),
                    ),
                )
                // Disabled for blank input. The field is cleared right after the call; the
                // callback, given a chatId, closes the viewer and opens that chat.
                IconButton(enabled = reply.isNotBlank(), onClick = {
                    vm.sendStatusReply(authorUid, shown, reply) { chatId -> vm.pop(); vm.push(Screen.ChatRoom(chatId)) }
                    reply = ""
                }) { Icon(Icons.AutoMirrored.Filled.Send, "Kirim balasan", tint = Color.White) }
            }
        }
    }

    // Shown while deleteTarget is set. Confirm deletes by id, clears the target and toasts;
    // dismiss or Batal only clears the target.
    deleteTarget?.let { st ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = { TextButton(onClick = {
                vm.deleteStatus(st.id); deleteTarget = null
                Toast.makeText(context, "Status dihapus.", Toast.LENGTH_SHORT).show()
            }) { Text("Hapus", color = badgeRose) } },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Batal") } },
            title = { Text("Hapus status ini?") },
            text = { Text("Status akan hilang dari HP kamu dan dari kontak yang menerimanya.") },
        )
    }
}

// Satu halaman status: teks di atas warna latar, atau foto dengan keterangan.
@Composable
private fun StatusPage(item: StatusItem, modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the exact type "image" is drawn as a photo; every other type falls to the text branch.
    if (item.type == "image") {
        // Cache key for this status's full-size photo.
        val key = "status_${item.id}_full"
        // These states are remembered per item.id, so they reset when this slot shows another
        // status.
        val downloading = remember(item.id) { mutableStateOf(false) }
        val fullLocal = remember(item.id) { mutableStateOf(false) }
        // The cleared flag is read from ImageCache once per id, not re-checked on later
        // recompositions.
        val cleared = remember(item.id) { mutableStateOf(ImageCache.isCleared(context, key)) }
        val full = item.imgB64
        // If the cache is cleared, the thumbnail is shown; otherwise the full image, falling back
        // to the thumbnail when imgB64 is null. The cache key is passed only while the full copy
        // is local or the cache is not cleared.
        val bmp = rememberPhotoBitmap(if (cleared.value) item.thumbB64 else full ?: item.thumbB64, 2048, if (fullLocal.value || !cleared.value) key else null)
        Box(modifier, contentAlignment = Alignment.Center) {
            if (bmp != null) Image(bmp.asImageBitmap(), "Status foto", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            // Offered only when the cache is cleared and a full image exists. The button stays
            // disabled during the download, and downloadStatusFull receives the three state
            // holders to update.
            if (cleared.value && full != null) TextButton(onClick = {
                downloading.value = true
                scope.launch { downloadStatusFull(context, item, full, downloading, fullLocal, cleared) }
            }, enabled = !downloading.value) { Text(if (downloading.value) "Mengunduh…" else "Unduh foto", color = Color.White) }
            // The caption is drawn over the photo's bottom edge on a translucent strip, and only
            // when it is not blank.
            if (item.caption.isNotBlank()) Text(item.caption, color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.BottomCenter).background(Color.Black.copy(alpha = 0.45f)).fillMaxWidth().padding(12.dp))
        }
    } else {
        // Text statuses use bgColor as a Long ARGB colour, or skyPrimary when it is null.
        Box(modifier.background(item.bgColor?.let { Color(it) } ?: skyPrimary).padding(28.dp), contentAlignment = Alignment.Center) {
            Text(item.text, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}

// Warna latar status teks (ARGB).
private val statusColors = listOf(0xFF0EA5E9L, 0xFF0369A1L, 0xFF7C3AEDL, 0xFFDB2777L, 0xFFF97316L, 0xFF16A34AL, 0xFF111B21L)

/**
 * The editor starts in text mode on the first palette colour.
 */
@Composable
fun CreateStatusScreen(vm: AppViewModel) {
    BackHandler { vm.pop() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Text and photo drafts are held separately, so switching modes keeps the other mode's draft.
    var photoMode by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var bg by remember { mutableStateOf(statusColors.first()) }
    var img by remember { mutableStateOf<String?>(null) }
    var thumb by remember { mutableStateOf<String?>(null) }
    var caption by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var posting by remember { mutableStateOf(false) }
    // The full image and thumbnail are compressed on the IO dispatcher. The 240px thumbnail at
    // quality 55 is made only if the full compression succeeded. On failure a toast appears and
    // any earlier photo is kept.
    val pickPhoto = rememberGalleryPicker { uri ->
        loading = true
        scope.launch {
            val full = withContext(Dispatchers.IO) { compressImageUri(context, uri) }
            val small = full?.let { withContext(Dispatchers.IO) { compressImageUri(context, uri, maxDim = 240, quality = 55) } }
            // loading is cleared before the result is applied, on both success and failure.
            loading = false
            if (full == null) Toast.makeText(context, "Gagal membaca foto", Toast.LENGTH_SHORT).show()
            else { img = full; thumb = small }
        }
    }
    // Example: photo mode with text typed but no image gives false, since only the active mode's
    // content counts.
    val ready = !posting && if (photoMode) img != null else text.isNotBlank()

    Column(Modifier.fillMaxSize().imePadding()) {
        SubHeader("Buat Status", "Tampil 24 jam untuk kontakmu", { vm.pop() })
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ModePill("Teks", !photoMode) { photoMode = false }
            ModePill("Foto", photoMode) { photoMode = true }
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            if (!photoMode) {
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)).background(Color(bg)).padding(20.dp), contentAlignment = Alignment.Center) {
                    TextField(
                        value = text, onValueChange = { text = it.take(AppViewModel.MAX_STATUS_TEXT_CHARS) },
                        placeholder = { Text("Ketik status…", color = Color.White.copy(alpha = 0.7f), fontSize = 22.sp) },
                        textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 22.sp, textAlign = TextAlign.Center),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                    // The counter shows length against the cap; the cap itself is enforced by
                    // take() in onValueChange.
                    Text("${text.length}/${AppViewModel.MAX_STATUS_TEXT_CHARS}", color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp,
                        modifier = Modifier.align(Alignment.BottomEnd))
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    // The overlay label flips once a photo is chosen, and taps are ignored while a
                    // pick is still compressing.
                    ImageCard(photoB64 = img, mediaKey = null, height = 320.dp, loading = loading, overlay = {
                        Text(if (img == null) "Pilih Foto" else "Ganti Foto", color = inkSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp).glassSubtle(RoundedCornerShape(50))
                                .clickable { if (!loading) pickPhoto() }.padding(horizontal = 14.dp, vertical = 8.dp))
                    }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    // Caption edits are cut to MAX_CAPTION_CHARS.
                    TextField(caption, { caption = it.take(AppViewModel.MAX_CAPTION_CHARS) }, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Tambah keterangan…") })
                }
            }
        }
        // The palette shows only in text mode; the swatch equal to bg gets the white border.
        if (!photoMode) Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            statusColors.forEach { c ->
                Box(Modifier.size(30.dp).clip(CircleShape).background(Color(c))
                    .border(2.dp, if (c == bg) Color.White else Color.Transparent, CircleShape).clickable { bg = c })
            }
        }
        // The button's look switches between accent and glass with ready.
        Box(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)
                .then(if (ready) Modifier.accentPill(RoundedCornerShape(50)) else Modifier.glassSubtle(RoundedCornerShape(50)))
                .clickable(enabled = ready) {
                    // posting is set before the call, making ready false, so repeat taps do
                    // nothing until onDone or onError resets it.
                    posting = true
                    // Only the active mode's fields are sent, and the other mode's are nulled or
                    // emptied, so a leftover photo never goes out with a text status.
                    vm.createStatus(
                        type = if (photoMode) "image" else "text",
                        imgB64 = if (photoMode) img else null,
                        thumbB64 = if (photoMode) thumb else null,
                        text = if (photoMode) "" else text,
                        bgColor = if (photoMode) null else bg,
                        caption = if (photoMode) caption else "",
                        onDone = { posting = false; vm.pop() },
                        onError = { msg -> posting = false; Toast.makeText(context, msg, Toast.LENGTH_LONG).show() },
                    )
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) { Text("Bagikan Status", color = if (ready) Color.White else inkMuted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
private fun ModePill(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected pill is filled with skyPrimary and white text; an unselected one uses the pill
    // fill, border and dark header colour.
    Text(label, color = if (selected) Color.White else skyHeaderDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(PillShape).background(if (selected) skyPrimary else SkyPillFill)
            .border(1.5.dp, if (selected) skyPrimary else SkyPillBorder, PillShape)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp))
}
