package app.sendi.chat

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Home's Market tab as the first commit has it: a listing shared in a chat opens the detail sheet.
 * 320dp wide: wider windows freeze a dialog holding a text field (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class MarketplaceJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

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
}
