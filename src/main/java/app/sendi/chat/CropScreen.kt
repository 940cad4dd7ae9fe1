/*
 * Lets the user choose a square region of a photo and returns it as a 512×512 bitmap for a profile
 * picture. ProfileCropScreen loads the bitmap for the given uri and shows a spinner until it
 * arrives. If loading returns null, it shows a toast and leaves through onCancel. Pinch and drag
 * gestures update zoom and pixel offsets held in Compose state, and clampOffsets keeps the scaled
 * image covering the square viewport after each gesture step. The same state drives the main
 * image, a small circular preview and the crop on save, which maps the viewport square back into
 * bitmap pixels before passing the result to onCropped.
 */
package app.sendi.chat

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * onCancel runs on back press, on the cancel button and when the photo cannot be loaded, while
 * onCropped runs only from the save button, with a newly created bitmap.
 */
@Composable
fun ProfileCropScreen(
    uri: Uri,
    onCancel: () -> Unit,
    onCropped: (Bitmap) -> Unit,
) {
    // The composable's context is used for the toasts, and the application context is used for
    // loading.
    val context = LocalContext.current
    val density = LocalDensity.current
    // Keyed by uri, so choosing a new photo clears the previous bitmap and the failure flag, and
    // the spinner shows again.
    var bitmap by remember(uri) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(uri) { mutableStateOf(false) }

    // Restarts whenever uri changes. A null result is the only failure this screen detects.
    LaunchedEffect(uri) {
        val bmp = loadBitmapForCrop(context.applicationContext, uri)
        if (bmp == null) {
            // Setting failed hides the spinner, so the empty square stays blank while the caller
            // reacts to onCancel.
            failed = true
            Toast.makeText(context, "Foto tidak bisa dibaca. Coba pilih foto lain.", Toast.LENGTH_LONG).show()
            onCancel()
        } else {
            bitmap = bmp
        }
    }

    // Pressing back leaves without a result, the same as the cancel button.
    BackHandler { onCancel() }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
    ) {
        // The system bar insets keep the text and buttons clear of the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(20.dp),
        ) {
            Text("Sesuaikan Foto Profil", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(
                "Cubit untuk memperbesar, seret untuk menggeser. " +
                    "Lingkaran menunjukkan hasil akhir foto profilmu.",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Spacer(Modifier.height(18.dp))

            // The local copy allows the smart cast to non-null on the delegated state.
            val bmp = bitmap
            if (bmp == null) {
                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // After a failed load the square stays empty instead of spinning.
                    if (!failed) CircularProgressIndicator(color = Color.White)
                }
            } else {
                // Transform states are keyed by uri so they reset for a new photo
                val zoom = remember(uri) { mutableFloatStateOf(1f) }
                val offsetX = remember(uri) { mutableFloatStateOf(0f) }
                val offsetY = remember(uri) { mutableFloatStateOf(0f) }
                // Side length in pixels of the square crop box, measured from its width. It stays
                // 0 until the first layout, and every scale derived below is 0 until then.
                val viewport = remember { mutableIntStateOf(0) }

                val imgW = bmp.width.toFloat()
                val imgH = bmp.height.toFloat()
                val vp = viewport.intValue.toFloat()
                // Scale so the bitmap exactly fills the viewport square at zoom = 1.
                val baseScale = if (vp > 0f) vp / min(imgW, imgH) else 0f
                // Example: a 2000×1000 bitmap in a 1000 px viewport gets baseScale 1, so at zoom 2
                // the image is shown at 4000×2000 px.
                val scale = baseScale * zoom.floatValue
                val dispW = imgW * scale
                val dispH = imgH * scale

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(Color(0xFF1A1A1A))
                        .clipToBounds()
                        .onSizeChanged { viewport.intValue = it.width }
                        .pointerInput(uri, vp) {
                            // Zoom is kept in 1..5, so the image never shrinks below covering the
                            // viewport square. The shown size is worked out from the zoom just set
                            // (the block restarts when the viewport is measured).
                            detectTransformGestures { _, pan, gestureZoom, _ ->
                                zoom.floatValue = (zoom.floatValue * gestureZoom).coerceIn(1f, 5f)
                                // Pan arrives in viewport pixels, and the offsets are stored in
                                // the same units, measured from the centered position.
                                offsetX.floatValue += pan.x
                                offsetY.floatValue += pan.y
                                val s = baseScale * zoom.floatValue
                                // Example: a shown width of 2000 px in a 1000 px viewport allows
                                // offsetX in -500..500, while a shown height of 1000 px pins
                                // offsetY to 0.
                                clampOffsets(imgW * s, vp, imgH * s, offsetX, offsetY)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // This is skipped before measurement, when vp and scale are 0 and the image
                    // would get zero size.
                    if (vp > 0f && scale > 0f) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "Foto untuk dipotong",
                            modifier = Modifier
                                .requiredSize(
                                    width = with(density) { dispW.toDp() },
                                    height = with(density) { dispH.toDp() },
                                )
                                .offset { IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) },
                            contentScale = ContentScale.FillBounds,
                        )
                        // Square guide: the saved result is a center square.
                        Box(modifier = Modifier.fillMaxSize().border(1.5.dp, Color.White.copy(alpha = 0.55f)))
                        // Circle preview ring = what the avatar renders after save.
                        Box(
                            modifier = Modifier.fillMaxSize().padding(1.dp).border(2.dp, Color.White.copy(alpha = 0.95f), CircleShape),
                        )
                        // Live circular preview (bottom-end), same transform.
                        val previewSize = 58.dp
                        val previewPx = with(density) { previewSize.toPx() }
                        // The ratio maps viewport pixels to preview pixels. For example, a 174 px
                        // preview over a 1000 px viewport gives 0.174, so a 2000×1000 shown image
                        // becomes 348×174 in the preview.
                        val ratio = if (vp > 0f) previewPx / vp else 0f
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(10.dp)
                                .size(previewSize)
                                .clip(CircleShape)
                                .background(Color(0xFF1A1A1A))
                                .border(1.5.dp, Color.White, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = "Pratinjau lingkaran",
                                modifier = Modifier
                                    .requiredSize(
                                        width = with(density) { (dispW * ratio).toDp() },
                                        height = with(density) { (dispH * ratio).toDp() },
                                    )
                                    .offset {
                                        // The offsets shrink by the same ratio, so the preview
                                        // shows the same region as the circle ring in the large
                                        // view.
                                        IntOffset((offsetX.floatValue * ratio).roundToInt(), (offsetY.floatValue * ratio).roundToInt())
                                    },
                                contentScale = ContentScale.FillBounds,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onCancel) { Text("Batal", color = Color.White) }
                    TextButton(
                        modifier = Modifier.accentPill(),
                        onClick = {
                            if (scale <= 0f) return@TextButton
                            try {
                                // Example: with a 1000 px viewport at scale 2, the crop side is
                                // 500 bitmap pixels.
                                val vpSize = vp / scale // source square side, image px
                                // Offsets are in shown pixels, and dividing by scale turns them
                                // into bitmap pixels. A positive offset moves the image right or
                                // down, so the visible center lies left of or above the bitmap
                                // center.
                                val cx = imgW / 2f - offsetX.floatValue / scale
                                val cy = imgH / 2f - offsetY.floatValue / scale
                                // The rounded side is held between 1 and the shorter side of the
                                // bitmap.
                                val size = vpSize.roundToInt().coerceIn(1, min(imgW, imgH).roundToInt())
                                // The square's corner is the center minus half the side, clamped
                                // so the square starts inside the bitmap.
                                val left = (cx - vpSize / 2f)
                                    .roundToInt()
                                    .coerceIn(0, (imgW - size).roundToInt().coerceAtLeast(0))
                                val top = (cy - vpSize / 2f)
                                    .roundToInt()
                                    .coerceIn(0, (imgH - size).roundToInt().coerceAtLeast(0))
                                // After rounding, left plus size can still pass the bitmap edge by
                                // a pixel. Capping the side at the remaining width and height
                                // keeps createBitmap within bounds.
                                val safeSize = size.coerceAtMost(min(imgW.roundToInt() - left, imgH.roundToInt() - top))
                                // The throw lands in the catch below, so a crop this small ends in
                                // the failure toast instead of a result.
                                if (safeSize < 8) throw IllegalStateException("crop too small")
                                // Example: with the 2000×1000 bitmap at zoom 1 and offsetX 200, cx
                                // is 800, left is 300, top is 0 and size is 1000, so columns 300
                                // through 1299 are cut out.
                                val cropped = Bitmap.createBitmap(bmp, left, top, safeSize, safeSize)
                                // The result is always 512×512. Any other crop size is rescaled
                                // with filtering, and a crop that is already 512 px is passed on
                                // as it is.
                                val final512 = if (safeSize != 512) {
                                    Bitmap.createScaledBitmap(cropped, 512, 512, true)
                                } else {
                                    cropped
                                }
                                onCropped(final512)
                            } catch (t: Throwable) {
                                // Tell the user the crop failed.
                                Toast.makeText(context, "Foto gagal dipotong. Coba lagi.", Toast.LENGTH_LONG).show()
                            }
                        },
                    ) { Text("Simpan Foto", color = Color.White, fontWeight = FontWeight.SemiBold) }
                }
            }
            // The weighted spacer takes the leftover height, which keeps the content at the top of
            // the column.
            Spacer(Modifier.weight(1f))
        }
    }
}

/** Keep the scaled bitmap covering the viewport (no empty space in the crop). */
private fun clampOffsets(
    dispW: Float,
    viewportPx: Float,
    dispH: Float,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    // Half of the overhang is the farthest the image can move from center in each direction while
    // still covering the viewport. When the shown size is not larger than the viewport, the limit
    // is 0 and the offset is pinned to center.
    val maxX = max(0f, (dispW - viewportPx) / 2f)
    val maxY = max(0f, (dispH - viewportPx) / 2f)
    offsetX.floatValue = offsetX.floatValue.coerceIn(-maxX, maxX)
    offsetY.floatValue = offsetY.floatValue.coerceIn(-maxY, maxY)
}
