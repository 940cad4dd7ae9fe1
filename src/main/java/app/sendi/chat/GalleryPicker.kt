/*
 * Shows an in-app photo picker as a modal bottom sheet and returns a lambda that opens it,
 * reporting the chosen image URI to the caller. Opening the sheet re-checks gallery permission and
 * launches at most one automatic runtime request per opening; the sheet then shows either a
 * permission explanation or a three-column grid. The grid loads every image ID from MediaStore off
 * the main thread and reveals the list in batches as the user scrolls. Each cell fetches its
 * thumbnail through a shared per-process LRU cache keyed by URI and pixel size. Picking a photo,
 * or switching to the system picker, closes the sheet before the caller's callback runs.
 */
package app.sendi.chat

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * In-app gallery picker — a bottom sheet that reads photos straight from the
 * device's MediaStore.
 *
 * Access model:
 *  - Android 14+: with READ_MEDIA_VISUAL_USER_SELECTED the user can grant
 *    "select photos" only; we read exactly what MediaStore exposes.
 *  - Otherwise: a runtime READ_MEDIA_IMAGES (or READ_EXTERNAL_STORAGE) request
 *    is shown when needed.
 */

/** Per-process thumbnail cache: re-opening the picker is instant instead of
 *  re-decoding a thumbnail for every cell. */
private val galleryThumbCache: LruCache<String, Bitmap> = run {
    // Sized off the app heap (in KB).
    val kb = (Runtime.getRuntime().maxMemory() / 1024 / 12).toInt()
    // The limit is in KB and is never below 4096; for example, a 256 MB heap gives 262144 KB / 12
    // = 21845 KB of thumbnails before the least recently used ones are evicted.
    object : LruCache<String, Bitmap>(kb.coerceAtLeast(4096)) {
        // Size is reported in KB so it uses the same unit as the limit. A bitmap under 1 KB still
        // counts as 1, so every entry takes up some of the budget.
        override fun sizeOf(key: String, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
    }
}

/** Photos shown per batch — keeps a big-library first layout cheap; the grid
 *  reveals the next batch as the user scrolls. */
private const val GALLERY_PAGE_SIZE = 120
/**
 * The user must scroll this many items short of the revealed end to trigger the next batch. With
 * 120 revealed, reaching index 90 grows the grid to 240.
 */
private const val GALLERY_REVEAL_MARGIN = 30

/**
 * This is the only permission ever requested, including on API 34+, even though hasGalleryAccess
 * also accepts the user-selected permission there.
 */
private fun galleryPermissionForSdk(): String =
    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
    else Manifest.permission.READ_EXTERNAL_STORAGE

private fun hasGalleryAccessGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * The branches are checked from the newest API down; the 34+ case must come first because the 33+
 * condition would also match it.
 */
private fun hasGalleryAccess(context: Context): Boolean {
    return when {
        Build.VERSION.SDK_INT >= 34 -> {
            // Full photo access OR "select photos" partial access both show media.
            hasGalleryAccessGranted(context, Manifest.permission.READ_MEDIA_IMAGES) ||
                hasGalleryAccessGranted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        }
        Build.VERSION.SDK_INT >= 33 -> hasGalleryAccessGranted(context, Manifest.permission.READ_MEDIA_IMAGES)
        else -> hasGalleryAccessGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}

/**
 * Opens this app's system details screen. When the user returns, the ON_RESUME observer in
 * rememberGalleryPicker bumps the access counter so the grant is picked up.
 */
private fun openAppSettings(context: Context) {
    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivityGuarded(intent)
}

/** All image URIs from MediaStore, newest first (by `date_added`).
 *  Query failures yield whatever was collected so far. */
private suspend fun loadGalleryPhotos(context: Context): List<GalleryPhoto> =
    withContext(Dispatchers.IO) {
        // Only _ID is projected; each content URI is rebuilt by appending the ID to this base URI.
        val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val list = mutableListOf<GalleryPhoto>()
        // If the query or the cursor throws partway through, the rows added so far stay in the
        // list. A null cursor yields an empty list.
        runCatching {
            context.contentResolver.query(
                base,
                arrayOf(MediaStore.Images.Media._ID),
                null,
                null,
                "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    list += GalleryPhoto(id, ContentUris.withAppendedId(base, id))
                }
            }
        }
        // The result is returned even after a failure, so an empty list is indistinguishable from
        // a library with no images and leads to the grid's empty state.
        list
    }

/**
 * The pixel size is part of the key, so the same photo decoded for a different cell width, such as
 * after a screen-width change, gets its own cache entry.
 */
private fun galleryThumbKey(uri: Uri, px: Int): String = "$uri@$px"

/** Decodes a small thumbnail for one cell. API 29+ uses the system thumbnail;
 *  older builds fall back to a bounded decode so we never allocate a
 *  full-resolution bitmap per cell. Results are cached. Returns null on any failure. */
internal fun loadGalleryThumbnail(context: Context, uri: Uri, px: Int): Bitmap? {
    // A cache hit returns at once; every later step runs only on a miss.
    val key = galleryThumbKey(uri, px)
    galleryThumbCache.get(key)?.let { return it }
    val loaded = runCatching {
        if (Build.VERSION.SDK_INT >= 29) {
            // Asks the platform for a thumbnail fitting a px-by-px square.
            context.contentResolver.loadThumbnail(uri, Size(px, px), null)
        } else {
            // The first pass reads only the dimensions, so no pixel memory is allocated.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            // Zero or negative bounds mean the stream could not be opened or decoded as an image;
            // the result is null and nothing is cached.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) null
            else BitmapFactory.Options().apply {
                // The second pass opens a fresh stream because the first was consumed, and decodes
                // at a sample size derived from the real dimensions and px.
                inSampleSize = calculateSampleSize(opts.outWidth, opts.outHeight, px)
            }.let { o ->
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
            }
        }
    }.getOrNull()
    // Only successful results are cached, so a failed photo is tried again on the next call.
    if (loaded != null) galleryThumbCache.put(key, loaded)
    return loaded
}

/**
 * Both flags are set before launching so the sheet can show its waiting text. On failure only
 * inFlight is cleared; wasRequested stays true.
 */
private fun requestGalleryPermission(
    launcherFn: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    inFlight: androidx.compose.runtime.MutableState<Boolean>,
    wasRequested: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Guard the permission-dialog launch so a failure can't crash the app.
    runCatching {
        inFlight.value = true
        wasRequested.value = true
        launcherFn.launch(galleryPermissionForSdk())
    }.onFailure { inFlight.value = false }
}

/**
 * Holds the gallery-picker state and returns a launcher lambda.
 * [onPicked] is called with the selected URI after the in-app sheet closes.
 */
@Composable
fun rememberGalleryPicker(onPicked: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Controls whether the sheet is composed; the returned lambda sets it and every close path
    // clears it.
    val showSheet = remember { mutableStateOf(false) }
    // A counter whose only role is to key the remembered hasAccess value, so each increment forces
    // a fresh permission check.
    val accessVersion = remember { mutableIntStateOf(0) }
    // Limits the automatic request to one per opening of the sheet; it is reset when the sheet
    // closes.
    val requestedThisOpen = remember { mutableStateOf(false) }
    // True from a launch until its result arrives; it hides the grant button and blocks the
    // settings redirect.
    val permissionInFlight = remember { mutableStateOf(false) }
    // Stays true once any request has been launched; used together with the rationale check to
    // detect permanent denial.
    val wasRequested = remember { mutableStateOf(false) }

    // Re-check access whenever the app returns to the foreground — the user
    // may have granted it from the system settings screen.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer is moved if the owner changes and removed when this
    // leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) accessVersion.intValue++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The granted flag is ignored. Bumping the counter instead makes hasGalleryAccess read the
    // real state, which also covers the partial-access grant.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        permissionInFlight.value = false
        accessVersion.intValue++
    }

    val systemPicker = rememberSystemPhotoPickerLauncher(onPicked)
    // This is recomputed only when the counter changes, so every path that can change permission
    // must bump it.
    val hasAccess = remember(accessVersion.intValue) { hasGalleryAccess(context) }

    // Runs on each open and close transition of the sheet.
    LaunchedEffect(showSheet.value) {
        if (showSheet.value) {
            // Always re-check on open — the user may have granted access from
            // the system settings since the sheet was last shown.
            accessVersion.intValue++
            if (!hasGalleryAccess(context) && !requestedThisOpen.value) {
                // Set before the request so a recomposition during the launch cannot start a
                // second one. The check above calls hasGalleryAccess directly because the
                // remembered value may still be stale.
                requestedThisOpen.value = true
                requestGalleryPermission(permissionLauncher, permissionInFlight, wasRequested)
            }
        } else {
            // Clearing the flag lets the next opening request again automatically.
            requestedThisOpen.value = false
        }
    }

    if (showSheet.value) {
        // hasAccess and the in-flight flag are passed down as plain values, so each change
        // recomposes the sheet into the matching state.
        GalleryPickerSheet(
            hasAccess = hasAccess,
            requestInFlight = permissionInFlight.value,
            onDismiss = { showSheet.value = false },
            onPicked = { uri ->
                showSheet.value = false
                onPicked(uri)
            },
            onRequestPermission = {
                val activity = context.findActivity()
                val permanentlyDenied = wasRequested.value &&
                    !permissionInFlight.value &&
                    activity != null &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        galleryPermissionForSdk()
                    )
                if (permanentlyDenied) {
                    // Reached only when a request was already made, none is pending, an activity
                    // was found, and the platform no longer offers a rationale. In that case
                    // another launch would be refused without a dialog, so the user is sent to
                    // settings instead.
                    openAppSettings(context)
                } else {
                    // Covers a first request, a denial that still allows asking again, and the
                    // case where no activity could be found.
                    requestGalleryPermission(permissionLauncher, permissionInFlight, wasRequested)
                }
            },
            onUseSystemPicker = {
                showSheet.value = false
                systemPicker()
            },
        )
    }
    // The lambda only flips state; the permission check and request happen in the LaunchedEffect
    // on the next composition.
    return { showSheet.value = true }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GalleryPickerSheet(
    hasAccess: Boolean,
    requestInFlight: Boolean,
    onDismiss: () -> Unit,
    onPicked: (Uri) -> Unit,
    onRequestPermission: () -> Unit,
    onUseSystemPicker: () -> Unit,
) {
    // Skipping the partial state opens the sheet fully, so the grid has room up to its height cap.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Pilih Foto", color = inkText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (hasAccess) "Foto terbaru dari galeri HP ini" else "Galeri foto di HP ini",
                        color = inkSecondary, fontSize = 12.5.sp,
                    )
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "Tutup", tint = inkText)
                }
            }

            // When access is granted while the sheet is open, the counter bump recomposes this
            // branch into the grid without reopening the sheet.
            if (hasAccess) {
                GalleryGrid(onPicked = onPicked, onUseSystemPicker = onUseSystemPicker)
            } else {
                GalleryPermissionExplanation(
                    requestInFlight = requestInFlight,
                    onRequestPermission = onRequestPermission,
                    onUseSystemPicker = onUseSystemPicker,
                )
            }
        }
    }
}

@Composable
private fun GalleryGrid(onPicked: (Uri) -> Unit, onUseSystemPicker: () -> Unit) {
    val context = LocalContext.current
    // Null means the list is still loading, which is a separate state from an empty result.
    var photos by remember { mutableStateOf<List<GalleryPhoto>?>(null) }
    // Keyed on Unit, so the list loads once each time the grid enters composition; only thumbnails
    // persist across openings, through the cache.
    LaunchedEffect(Unit) { photos = loadGalleryPhotos(context) }

    val list = photos
    when {
        list == null -> {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 40.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = skyPrimary)
                Text("Memuat foto…", color = inkSecondary, fontSize = 13.sp)
            }
        }
        // Also reached when the query failed before returning any row.
        list.isEmpty() -> {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.PhotoLibrary, contentDescription = null, tint = skyPrimary, modifier = Modifier.size(40.dp))
                Text("Belum ada foto yang bisa ditampilkan.", color = inkText, fontSize = 14.sp, textAlign = TextAlign.Center)
                Text(
                    "Kalau kamu membatasi akses foto, foto yang belum dipilih tidak muncul di sini — pakai pemilih sistem untuk menjangkaunya.",
                    color = inkSecondary, fontSize = 12.5.sp, textAlign = TextAlign.Center,
                )
                GallerySheetButton("Pakai Pemilih Sistem", primary = false, onClick = onUseSystemPicker)
            }
        }
        else -> {
            // Secondary path to the system picker for photos the grid doesn't show.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .glassSubtle(RoundedCornerShape(14.dp))
                    .combinedClickable(onClick = onUseSystemPicker)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Image, contentDescription = null, tint = skyPrimary, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Tidak menemukan foto? Pakai pemilih sistem", color = inkText, fontSize = 13.sp)
            }

            // Paged reveal so a very large library stays cheap: first batch is
            // rendered immediately, more as the user scrolls near the end.
            val visible = remember { mutableIntStateOf(GALLERY_PAGE_SIZE) }
            // Scroll position feeds the reveal check below.
            val gridState = rememberLazyGridState()
            // derivedStateOf makes readers react only when the boolean flips, not on every scroll
            // frame. With no items laid out, the last index counts as 0.
            val nearEnd by remember {
                derivedStateOf {
                    val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                    last >= visible.intValue - GALLERY_REVEAL_MARGIN
                }
            }
            // Runs each time nearEnd flips; after a batch is revealed the threshold moves ahead,
            // so nearEnd turns false until the user scrolls near the new end.
            LaunchedEffect(nearEnd) {
                if (nearEnd && visible.intValue < list.size) {
                    // Capped at the list size; for example, with 200 photos the count goes from
                    // 120 to 200, not 240.
                    visible.intValue = (visible.intValue + GALLERY_PAGE_SIZE).coerceAtMost(list.size)
                }
            }
            // Square target about one cell wide (3 columns), clamped to a sane pixel range.
            val cfg = LocalConfiguration.current
            val density = LocalDensity.current
            // Example: a 412 dp width gives (412 - 4) / 3 = 136 dp, which is 357 px at density
            // 2.625 and lies inside 192..512. Only the screen width is a key; density is not.
            val thumbPx = remember(cfg.screenWidthDp) {
                with(density) { ((cfg.screenWidthDp - 4) / 3).dp.roundToPx() }.coerceIn(192, 512)
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().heightIn(max = 620.dp),
                state = gridState,
                contentPadding = PaddingValues(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // min guards the first batch against a list shorter than the page size. Keying by
                // photo ID keeps each cell's loaded bitmap attached to its photo.
                items(minOf(visible.intValue, list.size), key = { list[it].id }) { index ->
                    GalleryCell(photo = list[index], thumbPx = thumbPx, onPicked = onPicked)
                }
            }
        }
    }
}

@Composable
private fun GalleryCell(photo: GalleryPhoto, thumbPx: Int, onPicked: (Uri) -> Unit) {
    val context = LocalContext.current
    // Seed from the cache so a re-render never flashes an empty cell.
    var bitmap by remember(photo.id) { mutableStateOf(galleryThumbCache.get(galleryThumbKey(photo.uri, thumbPx))) }
    // Keyed on the photo ID. If the cache seeded the bitmap, nothing is loaded; otherwise decoding
    // runs on the IO dispatcher.
    LaunchedEffect(photo.id) {
        if (bitmap == null) {
            val loaded = withContext(Dispatchers.IO) { loadGalleryThumbnail(context, photo.uri, thumbPx) }
            // On failure the cell keeps its blank placeholder, and no retry happens while it stays
            // composed.
            if (loaded != null) bitmap = loaded
        }
    }
    // The translucent white background is the placeholder shown until the thumbnail arrives; the
    // square aspect ratio fixes the cell size before any bitmap is loaded.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(Color.White.copy(alpha = 0.45f))
            .combinedClickable(onClick = { onPicked(photo.uri) }),
        contentAlignment = Alignment.Center,
    ) {
        // Crop fills the square cell whatever the thumbnail's proportions.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Foto",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun GalleryPermissionExplanation(
    requestInFlight: Boolean,
    onRequestPermission: () -> Unit,
    onUseSystemPicker: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.PhotoLibrary, contentDescription = null, tint = skyPrimary, modifier = Modifier.size(44.dp))
        Text(
            "Izin melihat foto dibutuhkan",
            color = inkText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            "Supaya bisa memilih foto dari galeri HP ini, SendiApp perlu izin membuka foto kamu. " +
                "Izin ini hanya dipakai saat kamu memilih foto untuk dikirim — tidak untuk hal lain.",
            color = inkSecondary, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
        // While a request is pending the grant button is replaced by text, so a second dialog
        // cannot be launched on top of the first.
        if (requestInFlight) {
            Text("Menunggu izin…", color = inkMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
        } else {
            GallerySheetButton("Izinkan", primary = true, onClick = onRequestPermission)
        }
        // The system picker option is shown in every permission state.
        GallerySheetButton("Pakai Pemilih Sistem", primary = false, onClick = onUseSystemPicker)
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun GallerySheetButton(label: String, primary: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    // Primary buttons use accentPill and others use glass; both receive the same shape as the
    // background.
    val bgModifier = if (primary) Modifier.accentPill(shape) else Modifier.glass(shape)
    // The padding comes after the background and clickable modifiers, so the whole padded area is
    // drawn and can be tapped.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(bgModifier)
            .combinedClickable(onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // White text is paired with the primary accentPill background; secondary buttons use
        // inkText.
        Text(
            label,
            color = if (primary) Color.White else inkText,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
