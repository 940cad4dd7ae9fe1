package app.sendi.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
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

@RunWith(RobolectricTestRunner::class)
class AppearanceJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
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

    /** Next start: state back to its defaults, then MainActivity.onCreate loads the saved choices. */
    private fun restart() {
        AppearanceState.themeMode = AppearancePrefs.THEME_SYSTEM; AppearanceState.fontScale = 1f
        AppearanceState.wallpaperKind = AppearancePrefs.WALLPAPER_DEFAULT; AppearanceState.fontFamily = null
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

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
    }

    /** An imported font (file + name + stage 1, as importFont leaves it) is used at start; a start that
     *  never reached markFontStartClean (stage 2 left over) drops it. */
    @Test fun importedFontIsUsedAtStartAndACrashedFontStartFallsBack() {
        val font = File(ctx.filesDir, "appearance/custom_font").apply { parentFile!!.mkdirs() }
        javaClass.getResourceAsStream("/fonts/DejaVuSansMono.ttf")!!.use { input -> font.outputStream().use { input.copyTo(it) } }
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
