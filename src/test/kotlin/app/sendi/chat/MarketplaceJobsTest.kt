package app.sendi.chat

import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import coil.annotation.ExperimentalCoilApi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarketplaceJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = app.ctx

    private fun openMarket() {
        rule.toHome(rule.activity)
        rule.onNodeWithText("Market").performClick()
        rule.waitForText("Iklan Saya")
    }

    @Test fun listingFormValidatesThenAnswersThatTheFeatureIsBeingPrepared() {
        openMarket()
        rule.onNodeWithText("+ Jual").performClick()
        rule.waitForText("Satu foto, harga jelas")
        rule.onNodeWithText("cth: iPhone 12 128GB mulus").performTextInput("Sepeda lipat")
        rule.onNodeWithText("cth: 2500000").performTextInput("2.500.000")
        rule.waitForText("Rp 2.500.000")
        rule.onNodeWithText("cth: Mojokerto").performTextInput("Se")
        rule.waitForText("Kota • Jawa Tengah")
        rule.onNodeWithText("Semarang").performClick()
        rule.waitForText("✓ Kota Semarang, Jawa Tengah")
        val submit = rule.onNode(hasText("Pasang Iklan") and hasClickAction())
        submit.assertIsNotEnabled()                       // a photo is required
        rule.onNodeWithText("Tambah Foto").performClick()
        rule.waitForText("Pakai Pemilih Sistem")
        rule.onNodeWithText("Pakai Pemilih Sistem").performClick()
        rule.answerPicker(rule.activity, Uri.fromFile(jpegFile(ctx.cacheDir)))
        rule.waitForText("Ganti Foto")
        submit.assertIsEnabled().performClick()
        rule.waitForText("Fitur jual beli sedang disiapkan.")
        rule.waitForToast("Fitur jual beli sedang disiapkan.")
    }

    @OptIn(ExperimentalCoilApi::class)
    @Test fun myListingsShowsTheMarketplaceCacheAndClearsIt() {
        val editor = CoilImage.get(ctx).diskCache!!.openEditor("https://img.test/l1.jpg")!!
        File(editor.data.toString()).writeBytes(ByteArray(4 * 1024))
        editor.commit()
        openMarket()
        rule.onNodeWithText("Iklan Saya").performClick()
        rule.waitForText("Kamu belum memasang iklan")
        rule.waitForText("4 KB di HP ini")
        rule.onNodeWithText("Bersihkan").performClick()
        rule.waitForToast("Foto marketplace di HP dibersihkan")
        rule.waitForText("0 KB di HP ini")
        assertEquals(0L, marketplaceCacheBytes(ctx))
    }

    /** Nothing in the app opens the dialog yet, so it is shown on the activity's own content. */
    @Test fun regionPickerListsTwoLetterMatchesPrefixFirstAndReturnsTheTappedRegion() {
        var picked: Region? = null
        rule.runOnUiThread { rule.activity.setContent { SendiTheme { RegionPickerDialog(onDismiss = {}, onSelect = { picked = it }) } } }
        rule.onNode(hasSetTextAction()).performTextInput("Se")
        rule.waitForText("Kota Jakarta Selatan")
        val rows = rule.onAllNodesWithText("Kota ", substring = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        assertEquals("🏙  Kota Serang", rows.first())
        rule.onNodeWithText("🏙  Kota Jakarta Selatan").performClick()
        assertEquals("Jakarta Selatan", picked?.name)
        // One letter is no search: the dialog shows the regions from the start of the alphabet.
        rule.onNode(hasSetTextAction()).performTextReplacement("S")
        rule.waitForText("🏙  Kota Ambon")
    }
}
