package app.sendi.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Sign in through the stand-in, fill onboarding and land on Home (as MainActivityTest does). */
internal fun AndroidComposeTestRule<*, *>.toHome(activity: Activity) {
    waitForText("Masuk dengan Google")
    signInWithGoogle(activity)
    waitForText("Kenalan Dulu")
    onNodeWithText("Username").performTextInput("Ana")
    onNodeWithText("Nomor HP").performTextInput("081234567890")
    onNodeWithText("Simpan & Mulai").performClick()
    waitForText("Pengaturan")
}

/** The picker the app started answers with [uri], through the activity's result path. */
internal fun AndroidComposeTestRule<*, *>.answerPicker(activity: Activity, uri: Uri) {
    var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    waitUntil(5_000) { idleMain(); started = shadowOf(activity).nextStartedActivityForResult; started != null }
    shadowOf(activity).receiveResult(started!!.intent, Activity.RESULT_OK, Intent().setData(uri))
}

internal fun AndroidComposeTestRule<*, *>.waitForToast(text: String) =
    waitUntil(15_000) { idleMain(); ShadowToast.getTextOfLatestToast() == text }

/** A small real JPEG file, as a photo picked from the gallery. */
internal fun jpegFile(dir: File): File = File(dir, "photo.jpg").also {
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 3, 0x3399CC) }, "jpg", it)
}

// A screen tall enough for the whole Appearance list: scrolling a lazy list runs on the screen's
// coroutines, which the standard test dispatcher below only runs when the clock moves.
@Config(qualifiers = "w411dp-h1800dp")
@RunWith(RobolectricTestRunner::class)
class AppearanceJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    // The screen's own coroutines (picked photo/font → toast) resume on the main thread, as on a
    // phone, not on the IO thread the default unconfined test dispatcher would leave them on.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())
    private val ctx get() = app.ctx

    @After fun resetState() {
        AppearanceState.fontFamily = null; AppearanceState.customFontName = ""
    }

    private fun openAppearance() {
        rule.toHome(rule.activity)
        rule.onNodeWithText("Pengaturan").performClick()
        rule.waitForText("Tampilan")
        rule.onNodeWithText("Tampilan").performClick()
        rule.waitForText("Ikuti sistem")
    }

    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** The test font copied to [file]. */
    private fun testFont(file: File) = file.apply {
        parentFile!!.mkdirs()
        AppearanceJobsTest::class.java.getResourceAsStream("/testfonts/DejaVuSansMono.ttf")!!.use { input -> outputStream().use { input.copyTo(it) } }
    }

    /** "Impor font" → the sheet's system picker → the picker answers with [file]. */
    private fun pickFont(file: File) {
        scrollTo("Impor font (.ttf / .otf)")
        rule.onNodeWithText("Impor font (.ttf / .otf)").performClick()
        rule.waitForText("Pakai pemilih sistem")
        rule.onNodeWithText("Pakai pemilih sistem").performClick()
        rule.answerPicker(rule.activity, Uri.fromFile(file))
    }

    /** Next start: state back to its defaults, then MainActivity.onCreate loads the saved choices. */
    private fun restart() {
        AppearanceState.themeMode = AppearancePrefs.THEME_SYSTEM; AppearanceState.fontScale = 1f
        AppearanceState.wallpaperKind = AppearancePrefs.WALLPAPER_DEFAULT; AppearanceState.fontFamily = null
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    /** The colour a chat room shows at the middle of its left edge, where no bubble sits. */
    private fun roomWallpaperPixel(): Int {
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        rule.runOnUiThread { vm.openDm("u-friend") { vm.push(Screen.ChatRoom(it)) } }
        rule.waitForText("Tulis pesan…")
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(2, view.height / 2)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the room is drawn for real
    @Test fun themeWallpaperAndFontSizeAreAppliedOnNextStart() {
        openAppearance()
        rule.onNodeWithText("Gelap").performClick()
        // Mint Segar's swatch: the clickable right above its name.
        val name = rule.onNodeWithText("Mint Segar").fetchSemanticsNode().boundsInRoot
        rule.onNode(hasClickAction() and SemanticsMatcher("swatch above Mint Segar") {
            it.boundsInRoot.let { b -> b.bottom <= name.top && b.bottom > name.top - name.height && name.center.x in b.left..b.right }
        }).performClick()
        scrollTo("Besar")
        rule.onNodeWithText("Besar").performClick()
        assertEquals("dark", AppearancePrefs.themeMode(ctx))
        restart()
        assertEquals("dark", AppearanceState.themeMode)
        assertTrue(AppearanceState.dark)
        assertEquals(1.15f, AppearanceState.fontScale)
        assertEquals("color", AppearanceState.wallpaperKind)
        assertEquals(0xFFDFF5EA.toInt(), AppearanceState.wallpaperColorArgb)
        assertEquals(0xFFDFF5EA.toInt(), roomWallpaperPixel())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun wallpaperPhotoIsSavedAndAppliedOnNextStart() {
        openAppearance()
        scrollTo("Foto sendiri")
        rule.onNodeWithText("Foto sendiri").performClick()
        rule.waitForText("Pakai Pemilih Sistem")
        rule.onNodeWithText("Pakai Pemilih Sistem").performClick()
        rule.answerPicker(rule.activity, Uri.fromFile(jpegFile(ctx.cacheDir)))
        rule.waitForToast("Wallpaper chat diganti.")
        assertTrue(AppearanceController.wallpaperFile(ctx).length() > 0)
        restart()
        assertEquals("photo", AppearanceState.wallpaperKind)
        rule.waitForText("Sedang dipakai — ketuk untuk mengganti")
        // The picked photo (black, but for one pixel) fills the room.
        assertEquals(0, roomWallpaperPixel() and 0xE0E0E0)
    }

    /** The render test draws text for real (native graphics): a real font passes it and is used;
     *  a file that is no font is refused. The file:// Uri has no display name, so "Font impor". */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun fontPickerRefusesAFileThatIsNoFontAndAppliesAFont() {
        openAppearance()
        pickFont(File(ctx.cacheDir, "notes.ttf").apply { writeText("bukan font ".repeat(200)) })
        rule.waitForToast("Berkas itu bukan font yang valid (.ttf/.otf). Font tidak diganti.")
        assertNull(AppearanceState.fontFamily)
        pickFont(testFont(File(ctx.cacheDir, "DejaVuSansMono.ttf")))
        rule.waitForToast("Font diganti: Font impor.")
        assertNotNull(AppearanceState.fontFamily)
        assertEquals("Font impor", AppearancePrefs.customFontName(ctx))
        rule.waitForText("Sedang dipakai: Font impor")
    }

    /** An imported font (file + name + stage 1, as importFont leaves it) is used at start; a start that
     *  never reached markFontStartClean (stage 2 left over) drops it. */
    @Test fun importedFontIsUsedAtStartAndACrashedFontStartFallsBack() {
        val font = testFont(File(ctx.filesDir, "appearance/custom_font"))
        AppearancePrefs.setCustomFontName(ctx, "DejaVuSansMono.ttf")
        AppearancePrefs.setFontStage(ctx, AppearancePrefs.FONT_STAGE_IMPORTED)
        restart()
        assertNotNull(AppearanceState.fontFamily)
        rule.waitUntil(5_000) { AppearancePrefs.fontStage(ctx) == AppearancePrefs.FONT_STAGE_PROVEN }
        openAppearance()
        scrollTo("Sedang dipakai: DejaVuSansMono.ttf")

        AppearancePrefs.setFontStage(ctx, AppearancePrefs.FONT_STAGE_INIT_TEST)
        restart()
        assertNull(AppearanceState.fontFamily)
        assertEquals("", AppearancePrefs.customFontName(ctx))
        assertFalse(font.exists())
    }
}
