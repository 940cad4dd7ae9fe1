package app.sendi.chat

import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Home's Market tab: the listing form validates, then answers that the
 * feature is being prepared; a listing shared in a chat opens the detail sheet.
 * 320dp wide: wider windows freeze a dialog holding a text field (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class MarketplaceJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    // Screen coroutines resume on the main thread, as on a phone (the cache's toast follows IO work).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    @Test fun listingFormValidatesThenAnswersThatTheFeatureIsBeingPrepared() {
        Peer(app.server.url, "ana@sendi.test", "Ana")
        rule.signInToHome()
        rule.onNodeWithText("Market").performClick()
        rule.onNodeWithText("+ Jual").performClick()
        rule.waitForText("Satu foto, harga jelas")
        rule.onNodeWithText("cth: iPhone 12 128GB mulus").performTextInput("Sepeda lipat")
        rule.onNodeWithText("cth: 2500000").performTextInput("2.500.000")
        rule.waitForText("Rp 2.500.000")
        rule.onNodeWithText("cth: Mojokerto").performTextInput("Semar")
        rule.waitForText("Kota • Jawa Tengah")
        rule.onNode(hasText("Semarang") and hasClickAction()).performClick()
        rule.waitForText("✓ Kota Semarang, Jawa Tengah")
        val submit = rule.onNode(hasText("Pasang Iklan") and hasClickAction())
        submit.assertIsNotEnabled()                       // a photo is required
        rule.onNodeWithText("Tambah Foto").performClick()
        rule.waitForText("Pakai Pemilih Sistem")
        rule.onNodeWithText("Pakai Pemilih Sistem").performClick()
        rule.answerPicker(rule.activity, Uri.fromFile(jpegFile(app.ctx.cacheDir)))
        rule.waitForText("Ganti Foto")
        submit.assertIsEnabled().performClick()
        rule.waitForToast("Fitur jual beli sedang disiapkan.")
        rule.onNodeWithText("Satu foto, harga jelas", substring = true).assertExists() // the form stays open
    }

    /** Another app's listing message in a DM opens the detail sheet; with no listings loaded it is not available. */
    @Test fun listingInAChatOpensItsDetailSheet() {
        val ana = Peer(app.server.url, "ana@sendi.test", "Ana")
        val budi = Peer(app.server.url, "budi@sendi.test", "Budi").also { it.befriend(ana) }
        val chatId = listOf(ana.uid, budi.uid).sorted().joinToString("_")
        budi.call("PUT", "/chats/$chatId", JSONObject().put("type", "dm").put("members", JSONArray().put(ana.uid).put(budi.uid)))
        budi.send(chatId, ana.uid, JSONObject().put("id", "m1").put("type", "listing").put("text", "Masih ada?").put("listingId", "l1"))
        rule.signInToHome()
        rule.waitForText("Budi")
        rule.onAllNodesWithText("Budi")[0].performClick()
        rule.waitForText("Masih ada?")
        rule.onNodeWithText("Masih ada?").performClick()
        rule.waitForText("Iklan tidak tersedia.")
    }

    /** My Listings shows what Coil's disk cache of listing photos holds, and empties it. */
    @Test fun myListingsClearsTheMarketplacePhotoCache() {
        Peer(app.server.url, "ana@sendi.test", "Ana")
        CoilImage.get(app.ctx).diskCache!!.openEditor("l1")!!.run {
            File(data.toString()).writeBytes(ByteArray(3 * 1024)); File(metadata.toString()).writeBytes(ByteArray(1)); commit()
        }
        rule.signInToHome()
        rule.onNodeWithText("Market").performClick()
        rule.onNodeWithText("Iklan Saya").performClick()
        rule.waitForText("3 KB di HP ini")
        rule.onNodeWithText("Bersihkan").performClick()
        rule.waitForToast("Foto marketplace di HP dibersihkan")
        rule.waitForText("0 KB di HP ini")
    }
}
