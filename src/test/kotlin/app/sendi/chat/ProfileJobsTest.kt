/*
 * Drives the profile, PIN, privacy and premium screens of a running MainActivity against the stub
 * server. It checks each result from another user's side through Peer's HTTP session. Peers are
 * created lazily: touching ana registers her and befriends budi before the UI signs in as the
 * already-registered user. Most UI steps are followed by waitUntil loops that run the main looper
 * (idleMain) and poll the server, because saves finish asynchronously. ProfilePhotoJobsTest runs
 * the photo crop under native graphics with a standard test dispatcher, so its coroutines resume
 * on the main thread.
 */
package app.sendi.chat

import android.content.ClipboardManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import app.sendi.stub.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Order 0 makes AppRule apply before the compose rule launches MainActivity, so app.server
     * exists when the activity starts.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, so Budi is registered only in tests that touch him.
     */
    private val budi by lazy { Peer(app.server.url, "budi@sendi.test", "Budi") }
    /**
     * The first access also befriends Budi, which creates him too. Tests that only need Ana to
     * exist touch ana.uid for that side effect.
     */
    private val ana by lazy { Peer(app.server.url, "ana@sendi.test", "Ana").also { it.befriend(budi) } }
    /**
     * A getter, so each use looks up the ViewModel of the current activity rather than keeping one
     * instance.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /**
     * Signs in first, so the peer accounts the test needs must already exist on the server.
     */
    private fun openSettings(entry: String) {
        rule.signInToHome()
        rule.onNodeWithText("Pengaturan").performClick()
        rule.waitForText(entry)
        // The entry may lie below the visible part of the settings list, so it is scrolled into
        // view before the click.
        rule.onNodeWithText(entry).performScrollTo().performClick()
    }

    @Test fun editProfileSavesNameAndAboutRemovesPhotoAndCopiesPin() {
        ana.edit { it.put("photoB64", PNG) }
        openSettings("Edit Profil")
        rule.waitForText("Hapus foto profil")
        // Relies on the screen order of the text fields: the first is the name and the second is
        // the about text.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Ana Baru")
        fields[1].performTextReplacement("Suka kopi")
        rule.onNodeWithText("Simpan").performClick()
        // Read through Budi's session, so the check sees the saved profile as another user does
        // and not through the app's own cache.
        rule.waitUntil(10_000) { idleMain(); budi.card(ana.uid).optString("displayName") == "Ana Baru" } // what another user reads
        assertEquals("Suka kopi", budi.card(ana.uid).optString("about"))

        rule.onNodeWithText("Hapus foto profil").performClick()
        rule.onNodeWithText("Hapus").performClick()
        rule.waitUntil(10_000) { idleMain(); !budi.card(ana.uid).has("photoB64") }

        rule.onNodeWithText("Salin PIN").performScrollTo().performClick()
        // Compares the clipboard's first item with the PIN the server holds for Ana.
        val clip = app.ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(ana.card().getString("pin"), clip)
    }

    @Config(qualifiers = "w320dp-h891dp")   // a dialog with a text field needs the narrower screen
    @Test fun customPinFollowsFormatServerWordsAndOwnership() {
        // Only forces Ana's registration (and Budi's, through befriend) before sign-in.
        ana.uid
        openSettings("Edit Profil")
        rule.waitForText("Salin PIN")
        // The screen loads the server's "words" config, which replaces the built-in list.
        rule.waitUntil(10_000) { idleMain(); "ADMIN" in vm.effectiveReservedWords() }
        // HELPER is absent from the server's list, so the built-in list (which contains it) has
        // been replaced and not merged.
        assertFalse("HELPER" in vm.effectiveReservedWords())
        rule.onNodeWithText("PIN Custom").performScrollTo().performClick()
        val save = rule.onNode(hasText("Simpan") and hasAnyAncestor(isDialog()))
        fun claim(pin: String) {
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(pin)
            save.performClick()
        }
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("admin")
        // "admin" becomes invalid as a PIN because it holds the letter I, so Save stays disabled
        // and nothing reaches the server.
        save.assertIsNotEnabled() // no I in a PIN
        // The format is valid, so the server or the word list turns it down as unavailable.
        claim("helpdesk")
        rule.waitForText("PIN itu tidak tersedia. Coba kombinasi lain.")
        // Claiming Budi's PIN must fail with the taken message, which is separate from the
        // unavailable one.
        claim(budi.card().getString("pin"))
        rule.waitForText("PIN itu sudah dipakai pengguna lain.")
        // Accepted now that HELPER is not reserved; the toast and the new PIN shown on screen
        // confirm it.
        claim("helper")
        rule.waitForToast("PIN Sendi diganti.")
        rule.waitForText("HELPER")
        // The server's /pins lookup, read by another user, maps HELPER to Ana.
        assertEquals(ana.uid, JSONObject(budi.call("GET", "/pins/HELPER")).getString("uid"))
    }

    @Test fun pinRules() {
        val v = vm
        assertTrue(v.isValidPinFormat("AB2") && v.isValidPinFormat("ZZ99ZZ99"))
        assertFalse(v.isValidPinFormat("AB") || v.isValidPinFormat("ABCDEFGHJ") || v.isValidPinFormat("AB0C") || v.isValidPinFormat("ABIC"))
        // Pretty PINs per these cases: one repeated character, an alternating pair, or a run of
        // consecutive letters or digits. HELPER and the five-character A7A7A are not.
        assertTrue(v.isPrettyPin("777777") && v.isPrettyPin("A7A7A7") && v.isPrettyPin("EFGHJK") && v.isPrettyPin("765432"))
        assertFalse(v.isPrettyPin("HELPER") || v.isPrettyPin("A7A7A"))
        // No screen has loaded the server config in this test, so the built-in list is still in
        // force.
        assertTrue("SENDY" in v.effectiveReservedWords()) // built-in until the server's list is loaded
    }

    @Test fun privacySettingsAreSavedAndApplied() {
        ana.edit { it.put("photoB64", PNG) }
        openSettings("Privasi")
        rule.waitForText("Laporan dibaca")
        // The first "Tidak ada" choice on the screen belongs to the profile-photo visibility row.
        rule.onAllNodesWithText("Tidak ada")[0].performClick() // Foto profil
        rule.waitUntil(10_000) { idleMain(); budi.card(ana.uid).optString("photoVisibility") == "nobody" }
        rule.onAllNodes(isToggleable())[0].performClick()      // Laporan dibaca off
        rule.waitUntil(10_000) { idleMain(); !budi.card(ana.uid).optBoolean("readReceipts", true) }
        // Parses Budi's view of Ana's card the same way the app does, so visiblePhotoB64 can be
        // checked for both viewers.
        val seen = budi.card(ana.uid).toUserProfile(ana.uid)
        assertEquals("nobody", seen.photoVisibility)
        // With visibility "nobody", another user gets no photo, while Ana herself still gets hers.
        assertNull(visiblePhotoB64(seen, budi.uid))
        assertEquals(PNG, visiblePhotoB64(seen, ana.uid))
        assertFalse(vm.myProfile!!.readReceipts)
    }

    @Test fun premiumShowsPricesRecordsClaimAndStaysUnpaid() {
        ana.uid
        openSettings("Premium")
        rule.waitForText("Rp25.000")
        rule.waitForText("Rp50.000")
        rule.onAllNodesWithText("Minta Upgrade")[0].performClick()
        rule.onNodeWithText("Kirim Permintaan").performClick()
        rule.waitForText("Permintaanmu terkirim")
        // The request is recorded, but premium is never switched on by it.
        rule.onNodeWithText("Member Premium aktif").assertDoesNotExist()
        assertFalse(vm.iAmPremium)
    }

    @Test fun premiumIsClosedWhilePaymentHasNoPrices() {
        // A copy of the stub config whose payment object is empty, so the server offers no prices.
        val cfg = File.createTempFile("config", ".json").apply {
            writeText(JSONObject(File("stubs/server/config.json").readText()).put("payment", JSONObject()).toString())
        }
        val closed = StubServer.start(configFile = cfg)
        try {
            // Points the app's API at the second server. AppRule's server keeps running, but the
            // app no longer talks to it.
            SendiApi.baseUrl = closed.url
            // Registers Ana on this server, because the sign-in below expects an existing account.
            Peer(closed.url, "ana@sendi.test", "Ana")
            openSettings("Premium")
            rule.waitForText("Pendaftaran premium belum dibuka. Coba lagi nanti.")
            rule.onNodeWithText("Minta Upgrade").assertDoesNotExist()
        } finally { closed.stop() }
    }

    private companion object {
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    }
}

/**
 * The profile photo job. Its screens' coroutines (the photo loaded for cropping, the upload) resume
 * on the main thread, as on a phone: on the IO thread, where the default unconfined test dispatcher
 * leaves them, the crop screen under native graphics once failed with a layout run twice at once.
 */
@RunWith(RobolectricTestRunner::class)
class ProfilePhotoJobsTest {
    /**
     * Same rule order as above: AppRule before the activity.
     */
    @get:Rule(order = 0) val app = AppRule()
    /**
     * StandardTestDispatcher makes the compose effects run on the main looper, which waitUntil and
     * idle() drive.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    private val budi by lazy { Peer(app.server.url, "budi@sendi.test", "Budi") }
    private val ana by lazy { Peer(app.server.url, "ana@sendi.test", "Ana").also { it.befriend(budi) } }

    /** A photo red on its left half and blue on its right: zoomed in, then dragged right, the crop frames red. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the photo's pixels are cropped for real
    @Test fun profilePhotoIsPickedCroppedAndSavedForOthers() {
        // Registers Ana (and Budi, through befriend) before sign-in.
        ana.uid
        val photo = File(app.ctx.cacheDir, "halves.jpg").also {
            // 200 by 200 pixels: x below 100 is pure red and the rest pure blue.
            ImageIO.write(BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).apply {
                for (x in 0 until 200) for (y in 0 until 200) setRGB(x, y, if (x < 100) 0xFF0000 else 0x0000FF)
            }, "jpg", it)
        }
        rule.signInToHome()
        rule.onNodeWithText("Pengaturan").performClick()
        rule.waitForText("Edit Profil")
        rule.onNodeWithText("Edit Profil").performClick()
        rule.onNodeWithContentDescription("Ganti foto profil").performClick()
        rule.waitForText("Pakai Pemilih Sistem")
        rule.onNodeWithText("Pakai Pemilih Sistem").performClick()
        rule.answerPicker(rule.activity, Uri.fromFile(photo))
        rule.waitForText("Simpan Foto")
        val image = rule.onNodeWithContentDescription("Foto untuk dipotong")
        // Fingers move from a tenth to a third of the width from the centre, zooming the photo in.
        image.performTouchInput {
            pinch(center - Offset(width / 10f, 0f), center - Offset(width / 3f, 0f), center + Offset(width / 10f, 0f), center + Offset(width / 3f, 0f))
        }
        // Dragging right moves the photo right, so the crop frame shows more of its left, red
        // half.
        image.performTouchInput { swipeRight(left + 10f, right - 10f) }
        rule.onNodeWithText("Simpan Foto").performClick()
        // Runs the main looper until some toast appears, since the crop and upload finish
        // asynchronously.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Foto profil diperbarui.", ShadowToast.getTextOfLatestToast())
        val saved = ImageIO.read(Base64.getDecoder().decode(budi.card(ana.uid).optString("photoB64")).inputStream()) // what another user reads
        // Samples three quarters across, which stays blue without the drag. Red there shows that
        // both zoom and pan were applied to the saved pixels.
        val rgb = saved.getRGB(saved.width * 3 / 4, saved.height / 2)
        // The loose bounds (red above 180, blue below 80) leave room for JPEG compression shifts.
        assertTrue("red expected, got ${Integer.toHexString(rgb)}", (rgb shr 16 and 0xFF) > 180 && (rgb and 0xFF) < 80)
    }
}
