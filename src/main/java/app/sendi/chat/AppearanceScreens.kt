/*
 * Compose settings screen for the theme mode, the chat wallpaper (preset colour, gallery photo or
 * default) and the font size and font family. Every selection mark is computed from
 * AppearanceState each time the screen composes, and every tap writes through AppearanceController
 * with the Context, so the screen holds no copy of those values. Its only local state is the flag
 * that shows FontPickerSheet. Font files picked from the sheet or from the system document picker
 * both end in importFontFromUri, which looks up a display name in a coroutine and reports the
 * outcome with a Toast.
 */
package app.sendi.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ============================================================
 * Layar Tampilan & Wallpaper: tema, wallpaper chat, ukuran font,
 * dan font.
 * ============================================================ */

@Composable
fun AppearanceScreen(vm: AppViewModel) {
    // The system back press and the header's back arrow both call vm.pop(), so both leave the
    // screen the same way.
    BackHandler { vm.pop() }
    val context = LocalContext.current
    // This scope belongs to the composition. The wallpaper and font coroutines launched from it
    // are cancelled once the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The picker hands back a content URI, and the wallpaper is applied inside a coroutine on the
    // screen's scope rather than in the callback itself.
    val pickWallpaper = rememberGalleryPicker { uri ->
        scope.launch { applyWallpaperPhoto(context, uri) }
    }
    // A URI from the document picker takes the same path as a URI chosen in FontPickerSheet, so
    // the name lookup and the result Toast happen in one place.
    val pickFont = rememberGuardedDocumentPicker { uri ->
        importFontFromUri(scope, context, uri)
    }
    // This starts false, so the sheet is hidden on first composition. It is held with remember,
    // not rememberSaveable, so it does not survive a configuration change.
    var showFontSheet by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        SubHeader(title = "Tampilan", subtitle = "Tema, wallpaper, font", onBack = { vm.pop() })

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Tema (sistem / terang / gelap) ────────────────
            item {
                AppearanceCard("Tema") {
                    // The three theme rows compare themeMode against the keys "system", "light"
                    // and "dark". A stored value outside these three leaves no row marked.
                    AppearanceOptionRow(
                        label = "Ikuti sistem",
                        hint = "Berubah mengikuti mode gelap/terang HP",
                        selected = AppearanceState.themeMode == "system",
                        onClick = { AppearanceController.setThemeMode(context, "system") },
                    )
                    AppearanceOptionRow(
                        label = "Terang",
                        hint = "Biru langit terang khas SendiApp",
                        selected = AppearanceState.themeMode == "light",
                        onClick = { AppearanceController.setThemeMode(context, "light") },
                    )
                    AppearanceOptionRow(
                        label = "Gelap",
                        hint = "Biru langit dalam — tetap khas SendiApp, bukan abu",
                        selected = AppearanceState.themeMode == "dark",
                        onClick = { AppearanceController.setThemeMode(context, "dark") },
                        showDivider = false,
                    )
                }
            }

            // ── Wallpaper chat ────────────────────────────────
            item {
                AppearanceCard("Wallpaper Chat") {
                    Text(
                        "Berlaku untuk semua ruang chat di HP ini.",
                        color = inkSecondary, fontSize = 11.5.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Grid warna bawaan (4 per baris) — tap = terapkan langsung.
                    WallpaperColors.chunked(4).forEach { row ->
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The preset colours are laid out four per row. For example, 10
                            // presets chunk into rows of 4, 4 and 2, and the last row gets two
                            // weighted spacers from repeat(4 - row.size), so its two swatches keep
                            // the same width as those above. A swatch counts as selected only when
                            // wallpaperKind is "color" and the stored ARGB equals the option
                            // exactly, so a photo wallpaper never marks a swatch even if an old
                            // colour value still matches.
                            row.forEach { option ->
                                val selected = AppearanceState.wallpaperKind == "color" &&
                                    AppearanceState.wallpaperColorArgb == option.argb
                                // Each swatch column takes weight 1f, which gives every preset a
                                // quarter of the row width.
                                Column(
                                    Modifier.weight(1f),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The selected swatch is drawn with a 2.5dp skyPrimary border,
                                    // and the others get a faint 1dp border. Tapping applies the
                                    // colour at once through the controller, with no confirm step.
                                    Box(
                                        modifier = Modifier.size(46.dp)
                                            .background(Color(option.argb), CircleShape)
                                            .border(
                                                width = if (selected) 2.5.dp else 1.dp,
                                                color = if (selected) skyPrimary else inkText.copy(alpha = 0.15f),
                                                shape = CircleShape,
                                            )
                                            .combinedClickable(onClick = {
                                                AppearanceController.setWallpaperColor(context, option.argb)
                                            }),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The check mark appears only on the selected swatch, and
                                        // its contentDescription gives accessibility services a
                                        // label for it.
                                        if (selected) {
                                            Icon(
                                                Icons.Filled.Check, contentDescription = "Dipakai",
                                                modifier = Modifier.size(20.dp), tint = skyHeaderDark,
                                            )
                                        }
                                    }
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        option.name, color = inkSecondary, fontSize = 9.5.sp, maxLines = 1,
                                    )
                                }
                            }
                            // Isi sisa kolom agar baris terakhir tetap sejajar.
                            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // The hint text switches when a photo is already in use, but tapping the row
                    // always opens the gallery picker, so picking again replaces the current
                    // photo.
                    val photoHint = if (AppearanceState.wallpaperKind == "photo")
                        "Sedang dipakai — ketuk untuk mengganti" else "Pakai foto dari galeri sebagai wallpaper"
                    AppearanceOptionRow(
                        label = "Foto sendiri",
                        hint = photoHint,
                        selected = AppearanceState.wallpaperKind == "photo",
                        onClick = { pickWallpaper() },
                    )
                    // Setting the default wallpaper is the only way back from a colour or photo.
                    // It marks selected when wallpaperKind is "default".
                    AppearanceOptionRow(
                        label = "Bawaan",
                        hint = "Latar standar SendiApp",
                        selected = AppearanceState.wallpaperKind == "default",
                        onClick = { AppearanceController.setWallpaperDefault(context) },
                        showDivider = false,
                    )
                }
            }

            // ── Ukuran font ───────────────────────────────────
            item {
                AppearanceCard("Ukuran Font") {
                    // Each size row is marked by an exact equality check between the active
                    // fontScale and AppearancePrefs.fontScaleFor for that key. A scale that
                    // matches none of "small", "medium" or "large" leaves all three rows unmarked.
                    AppearanceOptionRow(
                        label = "Kecil",
                        hint = null,
                        selected = AppearanceState.fontScale ==
                            AppearancePrefs.fontScaleFor("small"),
                        onClick = { AppearanceController.setFontSize(context, "small") },
                    )
                    AppearanceOptionRow(
                        label = "Sedang",
                        hint = "Ukuran bawaan",
                        selected = AppearanceState.fontScale ==
                            AppearancePrefs.fontScaleFor("medium"),
                        onClick = { AppearanceController.setFontSize(context, "medium") },
                    )
                    AppearanceOptionRow(
                        label = "Besar",
                        hint = null,
                        selected = AppearanceState.fontScale ==
                            AppearancePrefs.fontScaleFor("large"),
                        onClick = { AppearanceController.setFontSize(context, "large") },
                        showDivider = false,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Pratinjau ukuran font yang sedang aktif.
                    Box(
                        Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                            .glassSubtle(RoundedCornerShape(16.dp))
                            .padding(14.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The preview uses a fixed 14.sp, the same as the option labels, and this
                        // code applies no scale factor of its own.
                        Text("Contoh: Halo! Ini pratinjau ukuran font yang sedang aktif.", color = inkText, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }

            // ── Font ──────────────────────────────────────────
            item {
                AppearanceCard("Font") {
                    // A null fontFamily means the default font and any non-null value means a
                    // custom one, so exactly one of the two font rows is marked at a time.
                    AppearanceOptionRow(
                        label = "Font bawaan",
                        hint = "Font standar SendiApp",
                        selected = AppearanceState.fontFamily == null,
                        onClick = { AppearanceController.resetFont(context) },
                    )
                    // The imported font's name is shown only when customFontName is not blank. A
                    // blank name falls back to the generic import hint.
                    val customHint = if (AppearanceState.customFontName.isNotBlank())
                        "Sedang dipakai: ${AppearanceState.customFontName}"
                    else "Pakai berkas font dari penyimpanan HP ini"
                    // Tapping this row opens FontPickerSheet instead of launching a picker
                    // directly, so the sheet decides where the font comes from.
                    AppearanceOptionRow(
                        label = "Impor font (.ttf / .otf)",
                        hint = customHint,
                        selected = AppearanceState.fontFamily != null,
                        onClick = { showFontSheet = true },
                        showDivider = false,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Font tersimpan hanya di HP ini — tidak diunggah ke server.",
                        color = inkMuted, fontSize = 10.5.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }

    // Each sheet callback clears showFontSheet before doing its work, so the sheet closes before
    // an import or the system picker starts. onSystemPick runs launchFontPicker in a coroutine and
    // passes it pickFont, so a URI chosen there comes back through pickFont to importFontFromUri.
    if (showFontSheet) {
        FontPickerSheet(
            onDismiss = { showFontSheet = false },
            onPickedUri = { uri ->
                showFontSheet = false
                importFontFromUri(scope, context, uri)
            },
            onSystemPick = {
                showFontSheet = false
                scope.launch { launchFontPicker(context, pickFont, scope) }
            },
        )
    }
}

/** Baca nama berkas lalu serahkan ke [AppearanceController.importFont] —
 *  satu jalur baik dari dokumen picker maupun FontPickerSheet. */
internal fun importFontFromUri(scope: CoroutineScope, context: Context, uri: Uri) {
    // All work runs in a coroutine launched on the caller's scope, so the function returns at once
    // and the Toast appears once the import has finished.
    scope.launch {
        // Only DISPLAY_NAME is queried, and use closes the cursor. A null cursor, an empty cursor,
        // a missing column (from getColumnIndexOrThrow) or any exception from the provider gives
        // null. That null then falls back to the "Font impor" label. For example, a provider that
        // throws a SecurityException still lets the import go ahead under "Font impor".
        val fileName = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    else null
                }
        } catch (e: Exception) {
            null
        } ?: "Font impor"

        // The looked-up name is passed to importFont and reused in the success Toast. On success a
        // short Toast names the file. On failure a long Toast shows the controller's own message.
        when (val result = AppearanceController.importFont(context, uri, fileName)) {
            is AppearanceController.FontImportResult.Success ->
                Toast.makeText(context, "Font diganti: $fileName.", Toast.LENGTH_SHORT).show()
            is AppearanceController.FontImportResult.Failure ->
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Draws a glass card with rounded 24dp corners, places a bold title at the top, and stacks the
 * caller's content beneath it in the same Column.
 */
@Composable
private fun AppearanceCard(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth()
            .glass(RoundedCornerShape(24.dp))
            .padding(vertical = 10.dp),
    ) {
        Text(
            title, color = skyHeaderDark, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        content()
    }
}

/**
 * Draws one option row in radio-button style: the whole row is clickable, the label and optional
 * hint sit on the left, and a circular indicator sits on the right. Callers pass showDivider =
 * false on the last row of each card so that no separator line hangs under it.
 */
@Composable
private fun AppearanceOptionRow(
    label: String,
    hint: String?,
    selected: Boolean,
    showDivider: Boolean = true,
    onClick: () -> Unit,
) {
    Column {
        Row(
            Modifier.fillMaxWidth().combinedClickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width left over after the 22dp indicator, so a
            // long hint wraps instead of pushing the indicator off the row.
            Column(Modifier.weight(1f)) {
                Text(label, color = inkText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (hint != null) {
                    Text(hint, color = inkSecondary, fontSize = 11.5.sp)
                }
            }
            Box(
                modifier = Modifier.size(22.dp).border(2.dp, if (selected) skyPrimary else inkMuted.copy(alpha = 0.5f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // When selected, a filled 12dp dot is drawn inside the 22dp ring. When not
                // selected, only the muted ring is drawn.
                if (selected) Box(Modifier.size(12.dp).background(skyPrimary, CircleShape))
            }
        }
        if (showDivider) {
            // The 1dp divider is inset 16dp on each side, matching the row's horizontal padding,
            // so it lines up with the label text.
            Box(Modifier.padding(start = 16.dp, end = 16.dp).fillMaxWidth().height(1.dp).background(inkText.copy(alpha = 0.07f)))
        }
    }
}
