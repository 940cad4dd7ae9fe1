/*
 * Tests the status feature end to end against the stub server. Ana is on screen, while Budi and
 * Cici are Peers that read their mailboxes (/envelopes) and post envelopes to Ana. Incoming
 * envelopes reach the app when poll() advances the main looper 21 s past the 20 s poll loop, or
 * when a push message is handed to SendiMessagingService. The tests cover audience rules, viewer
 * reports, photo statuses, replies, retraction, expiry and the outbox for failed posts.
 */
package app.sendi.chat

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, so each Peer is registered only when a test first touches it.
     */
    private val budi by lazy { Peer(app.server.url, "budi@sendi.test", "Budi") }
    /**
     * The first access also registers Budi and makes the two contacts.
     */
    private val ana by lazy { Peer(app.server.url, "ana@sendi.test", "Ana").also { it.befriend(budi) } }

    /** The app's poll loop comes round (every 20 s) and reads the mailbox. */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))

    /**
     * Sign-in needs Ana registered, so callers touch ana first.
     */
    private fun openStatusTab() {
        rule.signInToHome()
        rule.onNodeWithText("Status").performClick()
        rule.waitForText("Status saya")
    }

    /**
     * Opens the composer, types the text and shares it. The result is left for the caller to
     * check.
     */
    private fun post(text: String) {
        rule.onNodeWithText("+ Buat status baru").performClick()
        rule.waitForText("Bagikan Status")
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("Bagikan Status").performClick()
    }

    @Test fun textStatusReachesItsAudienceShowsViewersAndIsDeleted() {
        val cici = Peer(app.server.url, "cici@sendi.test", "Cici")
        ana.befriend(cici)
        // Set on the server before sign-in, so the app posts to every contact except Cici.
        ana.edit { it.put("statusPrivacy", "except").put("statusExcept", JSONArray().put(cici.uid)) }
        openStatusTab()
        rule.onNodeWithText("+ Buat status baru").performClick()
        rule.waitForText("Bagikan Status")
        rule.onNodeWithText("Bagikan Status").assertIsNotEnabled() // an empty text status is refused
        rule.onNode(hasSetTextAction()).performTextInput("Halo dari Ana")
        rule.onNodeWithText("Bagikan Status").performClick()
        rule.waitForText("1 status · ketuk untuk melihat")

        // "Kontak saya, kecuali Cici": Budi gets the status, Cici does not.
        val got = budi.bodies().single { it.optString("kind") == "status" }
        // Cici has no envelopes, so the audience rule left her out.
        assertEquals("Halo dari Ana", got.getString("text"))
        assertTrue(cici.bodies().isEmpty())

        // Budi's app tells Ana he viewed it (as markStatusViewed sends it).
        budi.send("status_views", ana.uid, JSONObject().put("kind", "statusView").put("statusId", got.getString("id"))
            .put("viewerUid", budi.uid).put("authorUid", ana.uid).put("at", System.currentTimeMillis()))
        // The view only arrives through the mailbox, so it shows after the next poll.
        poll()
        rule.onNodeWithText("Status saya").performClick()
        rule.waitForText("Dilihat 1 orang")
        rule.waitForText("Budi")

        rule.onNodeWithText("Hapus status").performClick()
        rule.onNodeWithText("Hapus").performClick()
        rule.waitForText("Ketuk untuk membuat status")
        // Deleting sends the same status id again with retractedAt set, and Budi's mailbox must
        // receive it.
        rule.waitUntil(10_000) { idleMain(); budi.bodies().any { it.optString("id") == got.getString("id") && it.has("retractedAt") } }
    }

    @Test fun photoStatusWithCaptionReachesContacts() {
        ana.uid
        openStatusTab()
        rule.onNodeWithText("+ Buat status baru").performClick()
        rule.onNodeWithText("Foto").performClick()
        rule.onNodeWithText("Pilih Foto").performClick()
        rule.waitForText("Pakai Pemilih Sistem")
        rule.onNodeWithText("Pakai Pemilih Sistem").performClick()
        rule.answerPicker(rule.activity, Uri.fromFile(jpegFile(app.ctx.cacheDir)))
        rule.waitForText("Ganti Foto")
        rule.onNode(hasSetTextAction()).performTextInput("Pantai")
        rule.onNodeWithText("Bagikan Status").performClick()
        rule.waitUntil(30_000) { idleMain(); budi.bodies().any { it.optString("type") == "image" && it.optString("caption") == "Pantai" && it.optString("imgB64").isNotBlank() } }
    }

    @Test fun contactSeesStatusRepliesAndLosesItWhenRetracted() {
        ana.uid
        val now = System.currentTimeMillis()
        // Written as Budi's app would send it, with a 24-hour window (WINDOW_MS) and only Ana in
        // the audience.
        val status = JSONObject().put("kind", "status").put("id", "st-budi-1").put("uid", budi.uid).put("type", "text")
            .put("createdAt", now).put("expireAt", now + StoredStatus.WINDOW_MS).put("text", "Libur ke pantai")
            .put("audience", JSONArray().put(ana.uid))
        budi.send("status_st-budi-1", ana.uid, status)
        openStatusTab()
        poll()
        rule.waitForText("1 status baru")
        rule.waitForText("Budi")
        rule.onNodeWithText("Budi").performClick()
        rule.waitForText("Libur ke pantai")

        rule.onNode(hasSetTextAction()).performTextInput("Seru!")
        rule.onNodeWithContentDescription("Kirim balasan").performClick()
        // The reply is sent as a message in Budi's DM, and that chat opens.
        rule.waitForText("Tulis pesan…") // the DM with Budi is open

        rule.activity.onBackPressedDispatcher.onBackPressed()
        // Same id with retractedAt set and the text emptied, which removes the status from Ana's
        // list.
        budi.send("status_st-budi-1", ana.uid, JSONObject(status.toString()).put("retractedAt", System.currentTimeMillis()).put("text", ""))
        poll()
        rule.waitForText("Belum ada status dari kontakmu.")
    }

    @Test fun aStatusGoesWhenItsDayIsOver() {
        ana.uid
        // The status expires 20 s after it is sent, soon enough to wait out in the test.
        val created = System.currentTimeMillis() - StoredStatus.WINDOW_MS + 20_000
        budi.send("status_st-old", ana.uid, JSONObject().put("kind", "status").put("id", "st-old").put("uid", budi.uid)
            .put("type", "text").put("createdAt", created).put("expireAt", created + StoredStatus.WINDOW_MS).put("text", "Kemarin"))
        openStatusTab()
        // A push of kind "mail" makes the app read its mailbox without waiting for the poll loop.
        Robolectric.setupService(SendiMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf("kind" to "mail")))
        rule.waitForText("1 status baru")
        // Sleeps until half a second past expireAt; a negative wait is clamped to zero.
        Thread.sleep(maxOf(0, created + StoredStatus.WINDOW_MS - System.currentTimeMillis() + 500)) // its 24 hours end
        poll() // the poll loop sweeps expired statuses (at most once a minute)
        rule.waitForText("Belum ada status dari kontakmu.")
    }

    @Test fun failedPostStaysPendingAndIsRetriedOrDiscarded() {
        ana.uid
        openStatusTab()
        val outbox = File(app.ctx.filesDir, "status_outbox")
        // Port 1 on localhost is closed, so the post fails and stays in the outbox.
        SendiApi.baseUrl = "http://127.0.0.1:1" // the server cannot be reached
        post("Coba lagi nanti")
        rule.waitForText("Gagal terkirim")
        // The outbox directory holds one file per pending post.
        rule.waitUntil(10_000) { idleMain(); outbox.list()!!.size == 1 }
        SendiApi.baseUrl = app.server.url
        // Retry uses the restored address and must deliver exactly one status to Budi.
        rule.onNodeWithText("Kirim ulang").performClick()
        rule.waitForText("1 status · ketuk untuk melihat")
        assertEquals("Coba lagi nanti", budi.bodies().single { it.optString("kind") == "status" }.getString("text"))

        SendiApi.baseUrl = "http://127.0.0.1:1"
        post("Tidak jadi")
        rule.waitForText("Gagal terkirim")
        // Discard deletes the pending file and removes the post from the screen.
        rule.onNodeWithText("Buang").performClick()
        rule.waitUntil(10_000) { idleMain(); outbox.list()!!.isEmpty() }
        rule.onNodeWithText("Tidak jadi").assertDoesNotExist()
    }
}
