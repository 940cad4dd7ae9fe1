/*
 * Finds .ttf and .otf files on the device through MediaStore and shows them in a bottom sheet
 * where one can be picked or the system file picker opened instead. loadDeviceFontFiles runs on
 * the IO dispatcher, scanning Downloads on API 29 and above and then Files. Both scans fill one
 * shared map, so entries are deduplicated across collections, and the result is returned sorted by
 * name. FontPickerSheet starts that load when it enters composition and hides the list until a
 * non-empty result arrives. formatFontSize turns byte counts into short size labels.
 */
package app.sendi.chat

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Cari berkas font .ttf/.otf di HP lewat MediaStore (Downloads bila tersedia, lalu Files).
 */
suspend fun loadDeviceFontFiles(context: Context): List<FontFileEntry> = withContext(Dispatchers.IO) {
    // Shared by both scan calls, so the 200-entry cap and the name-plus-size deduplication apply
    // across Downloads and Files together; on a duplicate, the entry found first, with its Uri, is
    // kept.
    val byKey = LinkedHashMap<String, FontFileEntry>()

    // Any Throwable inside is swallowed, so a collection that fails partway keeps the entries it
    // already added and the other collection is still scanned.
    fun scan(collection: Uri) {
        try {
            val projection = arrayOf("_id", "_display_name", "_size")
            // A null cursor ends this scan without adding anything.
            val cursor = context.contentResolver
                .query(collection, projection, null, null, "_display_name ASC") ?: return
            cursor.use { c ->
                val idCol = c.getColumnIndexOrThrow("_id")
                val nameCol = c.getColumnIndexOrThrow("_display_name")
                // Unlike the other two columns, a missing size column gives -1 instead of
                // throwing, and the size then falls back to 0.
                val sizeCol = c.getColumnIndex("_size")
                var scanned = 0
                // Batas jumlah baris yang dipindai dan jumlah font yang dikumpulkan.
                while (c.moveToNext() && scanned < 50000 && byKey.size < 200) {
                    scanned++
                    val name = c.getString(nameCol)?.takeIf { it.isNotBlank() }
                    if (name != null) {
                        // Locale.ROOT keeps the extension check independent of the device
                        // language, so "FONT.TTF" becomes "font.ttf" and matches.
                        val lower = name.lowercase(Locale.ROOT)
                        if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                            val size = if (sizeCol >= 0) c.getLong(sizeCol) else 0L
                            // Nama + ukuran sebagai kunci agar berkas yang sama tidak muncul dua kali.
                            val key = "$lower|$size"
                            if (!byKey.containsKey(key)) {
                                // The Uri is built on the collection being scanned, so the same
                                // file is addressed through Downloads or Files depending on where
                                // it was first seen.
                                val uri = ContentUris.withAppendedId(collection, c.getLong(idCol))
                                byKey[key] = FontFileEntry(name, uri, size)
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Koleksi tidak tersedia atau tidak bisa dibaca; lewati.
        }
    }

    // MediaStore.Downloads exists only from API 29. The extra try also covers getContentUri
    // throwing before scan is entered.
    if (Build.VERSION.SDK_INT >= 29) {
        try {
            scan(MediaStore.Downloads.getContentUri("external"))
        } catch (e: Throwable) {
            // Koleksi Downloads tidak tersedia; lanjut ke Files.
        }
    }
    scan(MediaStore.Files.getContentUri("external"))
    // Case-insensitive sort by display name replaces the map's insertion order; equal names keep
    // their insertion order because the sort is stable.
    byKey.values.sortedBy { it.name.lowercase() }
}

/**
 * Zero or negative sizes, including the 0 used when the size column is missing, give an empty
 * label. For example, 512 gives "512 B", 1536 gives "1.5 KB" and 2621440 gives "2.5 MB".
 * String.format uses the default locale, so the decimal mark may be a comma.
 */
internal fun formatFontSize(bytes: Long): String = when {
    bytes <= 0L -> ""
    bytes < 1024L -> "$bytes B"
    bytes < 1048576L -> String.format("%.1f KB", bytes / 1024.0)
    else -> String.format("%.1f MB", bytes / 1048576.0)
}

/**
 * Pemilih font kustom: daftar font yang ditemukan di HP (MediaStore .ttf/.otf)
 * + tombol akses sistem. Mengembalikan Uri font ke `onPickedUri`.
 */
@Composable
fun FontPickerSheet(
    onDismiss: () -> Unit,
    onPickedUri: (Uri) -> Unit,
    onSystemPick: () -> Unit,
) {
    val context = LocalContext.current
    // Null means loading has not finished; both null and an empty list hide the font section.
    var fonts by remember { mutableStateOf<List<FontFileEntry>?>(null) }

    // Baca daftar font sekali (di background) saat sheet dibuka.
    LaunchedEffect(Unit) {
        // With the Unit key the load runs once per entry into composition and is cancelled if the
        // sheet leaves composition first.
        fonts = loadDeviceFontFiles(context)
    }

    // Skipping the partial state makes the sheet open fully expanded.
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
                // The weight lets the title column take the spare width, pushing the close button
                // to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        "Impor Font",
                        color = inkText,
                        fontSize = 18.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    )
                    Text(
                        "Pilih berkas font .ttf atau .otf",
                        color = inkSecondary,
                        fontSize = 12.5.sp,
                    )
                }
                // Calls the same onDismiss the sheet uses for swipe or scrim dismissal.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "Tutup", tint = inkPlaceholder)
                }
            }

            // Daftar font di HP.
            val list = fonts
            if (list != null && list.isNotEmpty()) {
                Text(
                    "Font di HP ini",
                    color = skyHeaderDark,
                    fontSize = 12.5.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                )
                // Capping the height at 300dp keeps the scrolling list from pushing the
                // system-picker row off the sheet.
                LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                    // Keying by Uri string keeps each row's identity stable when the list
                    // recomposes.
                    items(list, key = { it.uri.toString() }) { entry ->
                        FontPickerItem(entry, onPickedUri)
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Tombol: pakai pemilih sistem (selalu tersedia).
            val sysShape = RoundedCornerShape(16.dp)
            // Modifier order matters here. The outer 12dp padding sits outside the glassSubtle
            // shape and the click area, and the inner padding spaces the content inside both.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .glassSubtle(sysShape)
                    .clickable { onSystemPick() }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description is needed because the texts beside it name the action.
                Icon(
                    Icons.Filled.FolderOpen, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = skyPrimary,
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Pakai pemilih sistem",
                        color = inkText,
                        fontSize = 14.5.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    )
                    Text(
                        "Telusuri penyimpanan lewat pemilih berkas HP",
                        color = inkMuted,
                        fontSize = 11.5.sp,
                    )
                }
            }

            // Detail kesalahan pemilih terakhir, bila ada.
            val lastError = PickerDiagnostics.lastPickerError
            // The diagnostic line is only shown when a previous picker error was recorded.
            if (lastError != null) {
                Text(
                    "Detail teknis: $lastError",
                    color = inkMuted,
                    fontSize = 10.5.sp,
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 10.dp),
                )
            }
        }
    }
}
