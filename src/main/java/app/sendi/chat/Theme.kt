/*
 * Defines the app's look: color and brush getters that check AppearanceState.dark each time they
 * are read, two Material color schemes, the SendiTheme root composable, frosted-glass Modifier
 * extensions, and small shared composables for names, badges and the screen backdrop. SendiTheme
 * decides the dark flag from AppearanceState.themeMode or the system setting and stores it in
 * AppearanceState.dark. From then on every getter returns its dark or light value. SendiTheme also
 * places the user's font scale and font family over the Material theme, so content inside it picks
 * up both. The glass modifiers, NameWithBadge and AmbientBackground read these getters when
 * composed.
 */
package app.sendi.chat

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

// Palet sky
val skyPrimary = Color(0xFF0EA5E9)
// Warna header mengikuti mode tema.
val skyHeaderDark get() = if (AppearanceState.dark) Color(0xFF7DD3FC) else Color(0xFF0369A1)
// Aksen cerah tetap (turunan gradient badge/latar atas).
val skyAccentLight get() = Color(0xFF38BDF8)
// Latar pesan & dasar layar — digelapkan di dark.
val chatBackground get() = if (AppearanceState.dark) Color(0xFF0A1E2E) else Color(0xFFE6F4FB)
/**
 * Like the other getters declared with get(), this is recomputed on every read, so callers always
 * get the value for the current AppearanceState.dark rather than one fixed at startup.
 */
val outgoingBubble get() = if (AppearanceState.dark) Color(0xFF0C4A6E) else Color(0xFFCDEFFB)
/**
 * Both variants are partly transparent, so whatever is drawn behind a bubble, such as
 * AmbientBackground, stays faintly visible.
 */
val incomingBubble get() = if (AppearanceState.dark) Color(0xFF1D4258).copy(alpha = 0.92f) else Color.White.copy(alpha = 0.78f)
val inkText get() = if (AppearanceState.dark) Color(0xFFEAF6FD) else Color(0xFF111B21)
/**
 * Derived from inkText, so it follows the mode too; in light mode it is the light inkText color at
 * 0.62 alpha.
 */
val inkSecondary get() = inkText.copy(alpha = 0.62f)
val inkMuted get() = inkText.copy(alpha = 0.45f)
val badgeRose = Color(0xFFF43F5E)
val onlineGreen = Color(0xFF34D399)
// Aksen kursor / sorotan cyan.
val SkyCyan = Color(0xFF22D3EE)
// Latar menu tarik-turun dan judul di dalamnya.
val SkySheet get() = if (AppearanceState.dark) Color(0xFF152E42) else Color.White
val SkyHeaderTitle get() = if (AppearanceState.dark) Color(0xFFEAF6FD) else Color(0xFF0C4A6E)
// Pil pilihan yang tidak aktif: isi dan garis tepi.
val SkyPillFill get() = if (AppearanceState.dark) Color.White.copy(alpha = 0.08f) else Color(0xFFE0F2FE)
val SkyPillBorder get() = if (AppearanceState.dark) Color.White.copy(alpha = 0.16f) else Color(0xFFBAE6FD)
/**
 * Same derivation at 0.38 alpha, fainter than inkMuted at 0.45.
 */
val inkPlaceholder get() = inkText.copy(alpha = 0.38f)
// Bentuk pil dengan ujung bulat penuh.
val PillShape = RoundedCornerShape(50)

/**
 * These hex values repeat the light chatBackground and inkText. Change them together, or Material
 * components will drift from the custom colors.
 */
private val SendiLightScheme = lightColorScheme(
    primary = skyPrimary,
    onPrimary = Color.White,
    secondary = skyAccentLight,
    background = Color(0xFFE6F4FB),
    onBackground = Color(0xFF111B21),
    surface = Color.White,
    onSurface = Color(0xFF111B21),
)

/**
 * The background, onBackground and surface literals here equal the dark chatBackground, dark
 * inkText and dark SkySheet values, so changes must be made in both places.
 */
private val SendiDarkScheme = darkColorScheme(
    primary = skyAccentLight,
    onPrimary = Color(0xFF06283D),
    secondary = skyAccentLight,
    background = Color(0xFF0A1E2E),
    onBackground = Color(0xFFEAF6FD),
    surface = Color(0xFF152E42),
    onSurface = Color(0xFFEAF6FD),
)

/**
 * The themeMode strings "dark" and "light" force a mode; any other value falls back to the system
 * setting.
 */
@Composable
fun SendiTheme(content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    // Pilihan tema di pengaturan menimpa mode sistem.
    val dark = when (AppearanceState.themeMode) {
        "dark" -> true
        "light" -> false
        else -> systemDark
    }
    // The current view is used in the side effect to reach the hosting window.
    val view = LocalView.current
    // SideEffect runs after each successful composition, so the shared flag and bar styling are
    // refreshed whenever the chosen mode changes.
    SideEffect {
        // Bagikan mode aktual ke objek glass agar otomatis mengikuti terang/gelap.
        AppearanceState.dark = dark
        // The dark flag is stored before this early return, so the color getters still follow the
        // mode when the context is not an Activity; only the system bar styling is skipped.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).apply {
            // Light-appearance bars use dark icons, so the light theme gets dark status and
            // navigation icons and the dark theme gets light ones.
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }
    // The same dark flag picks the Material scheme, so Material components and the custom getters
    // agree on the mode.
    MaterialTheme(colorScheme = if (dark) SendiDarkScheme else SendiLightScheme) {
        // Skala ukuran teks dari pengaturan global Aa: fontScale dikalikan,
        // densitas (DP) tetap.
        val d = LocalDensity.current
        CompositionLocalProvider(
            LocalDensity provides Density(d.density, d.fontScale * AppearanceState.fontScale),
        ) {
            // Font keluarga dari pilihan di pengaturan (null = default sistem).
            ProvideTextStyle(TextStyle(fontFamily = AppearanceState.fontFamily ?: FontFamily.Default)) {
                content()
            }
        }
    }
}

// ── Modifier frosted-glass ──────────

val glassBorder get() = if (AppearanceState.dark) Color.White.copy(alpha = 0.20f) else Color.White.copy(alpha = 0.85f)
val glassBorderSubtle get() = if (AppearanceState.dark) Color.White.copy(alpha = 0.13f) else Color.White.copy(alpha = 0.65f)
// Warna bayangan kartu.
val glassShadowColor
    get() = if (AppearanceState.dark) Color.Black.copy(alpha = 0.45f) else Color(0xFF0F172A).copy(alpha = 0.10f)
// Isi gradient kartu kaca.
val glassBrush
    get() = if (AppearanceState.dark)
        Brush.linearGradient(listOf(Color(0xFF1B3D55).copy(alpha = 0.88f), Color(0xFF12293D).copy(alpha = 0.82f)))
    else
        Brush.linearGradient(listOf(Color.White.copy(alpha = 0.72f), Color.White.copy(alpha = 0.40f)))
/**
 * Its alphas, 0.88 to 0.97, are higher than glassBrush's 0.40 to 0.82, so heavy glass hides more
 * of what lies behind it.
 */
val glassHeavyBrush
    get() = if (AppearanceState.dark)
        Brush.linearGradient(listOf(Color(0xFF1E425C).copy(alpha = 0.96f), Color(0xFF152E42).copy(alpha = 0.97f)))
    else
        Brush.linearGradient(listOf(Color.White.copy(alpha = 0.88f), Color(0xFFF1F5F9).copy(alpha = 0.94f)))

// Untuk radius kecil (search pill, dll).
val glassSubtleFill get() = if (AppearanceState.dark) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.52f)

// Latar input.
val fieldContainer get() = if (AppearanceState.dark) Color.White.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.40f)
val fieldContainerFocused get() = if (AppearanceState.dark) Color.White.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.55f)

// Aksen tombol/aksi utama: gradient biru.
val accentBrush = Brush.linearGradient(listOf(skyAccentLight, skyPrimary))

/**
 * The shadow comes before clip so it falls outside the shape. Clip comes before background so the
 * gradient keeps the rounded corners. The border is drawn last, on top, with the same shape.
 */
fun Modifier.glass(shape: Shape = RoundedCornerShape(24.dp), heavy: Boolean = false, elevation: Dp = 6.dp) =
    this
        .shadow(elevation, shape, clip = false, ambientColor = glassShadowColor, spotColor = glassShadowColor)
        .clip(shape)
        .background(brush = if (heavy) glassHeavyBrush else glassBrush)
        .border(1.dp, glassBorder, shape)

/**
 * A lighter version of glass with no shadow and a flat fill instead of a gradient.
 */
fun Modifier.glassSubtle(shape: Shape = RoundedCornerShape(16.dp)) = this
    .clip(shape)
    .background(color = glassSubtleFill)
    .border(1.dp, glassBorderSubtle, shape)

// Kartu kaca berbayang (sama dengan glass, bentuk wajib diberi).
fun Modifier.glassCard(shape: Shape) = glass(shape)

// Aksen gradient — untuk CTA/aksen utama.
fun Modifier.accentPill(shape: Shape = RoundedCornerShape(22.dp)) = this
    .shadow(4.dp, shape, clip = false, ambientColor = skyPrimary.copy(alpha = 0.35f), spotColor = skyPrimary.copy(alpha = 0.35f))
    .clip(shape)
    .background(brush = accentBrush)

// Lencana centang resmi.
@Composable
fun VerifiedBadge(size: Dp = 15.dp) {
    // The tint is skyPrimary, which does not depend on the mode, so the badge looks the same in
    // light and dark.
    Icon(
        imageVector = Icons.Filled.Verified,
        contentDescription = "Akun resmi terverifikasi",
        modifier = Modifier.size(size),
        tint = skyPrimary
    )
}

// Pill "Resmi".
@Composable
fun OfficialPill() {
    // Its fill uses the same literal as the light skyHeaderDark, but it is fixed and does not
    // change in dark mode.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF0369A1))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Text("Resmi", color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

// Nama + badge resmi sejajar, tidak pernah turun baris.
@Composable
fun NameWithBadge(
    name: String,
    verified: Boolean,
    fontSize: TextUnit,
    fontWeight: FontWeight = FontWeight.Bold,
    color: Color = inkText,
    modifier: Modifier = Modifier,
    badgeSize: Dp = 15.dp,
    official: Boolean = false
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // With weight(1f, fill = false), a long name shrinks and ends in an ellipsis so the badge
        // stays visible. A short name keeps its natural width, so the badge sits right after it
        // instead of at the far end of the row.
        Text(
            name,
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Official takes priority: when official and verified are both true, only the "Resmi" pill
        // is shown.
        if (official) {
            Spacer(Modifier.width(5.dp))
            OfficialPill()
        } else if (verified) {
            Spacer(Modifier.width(4.dp))
            VerifiedBadge(badgeSize)
        }
    }
}

// Mesh gradient ambient digambar di belakang konten.
@Composable
fun AmbientBackground(content: @Composable () -> Unit) {
    // The flag is read once here, so both glow circles and the base gradient use the same mode in
    // one composition.
    val dark = AppearanceState.dark
    Box(
        Modifier
            .fillMaxSize()
            .background(
                if (dark)
                    Brush.verticalGradient(listOf(Color(0xFF0D2438), Color(0xFF0A1E2E), Color(0xFF071623)))
                else
                    Brush.verticalGradient(listOf(Color(0xFFDCEBF7), Color(0xFFF4FAFE), Color(0xFFD6EAF8)))
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // A negative offset pushes part of this glow past the top-left corner. Its radial gradient
        // fades from the given alpha to 0 in the same color, so it has no hard edge.
        Box(
            Modifier
                .size(300.dp)
                .offset(x = (-60).dp, y = (-50).dp)
                .background(
                    Brush.radialGradient(listOf((if (dark) skyAccentLight else Color.White).copy(alpha = if (dark) 0.16f else 0.95f), (if (dark) skyAccentLight else Color.White).copy(alpha = 0f))),
                    shape = CircleShape
                )
        )
        // This second glow is placed 190dp right and 480dp down from the top-left and fades out
        // the same way; in dark mode it is skyPrimary at 0.20 alpha.
        Box(
            Modifier
                .size(320.dp)
                .offset(x = 190.dp, y = 480.dp)
                .background(
                    Brush.radialGradient(listOf((if (dark) skyPrimary.copy(alpha = 0.20f) else Color(0xFFBAE6FD).copy(alpha = 0.85f)), (if (dark) skyPrimary.copy(alpha = 0f) else Color(0xFFBAE6FD).copy(alpha = 0f)))),
                    shape = CircleShape
                )
        )
        // Box draws its children in order, so content is drawn last and sits above both glows and
        // the base gradient.
        content()
    }
}
