package app.sendi.chat

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Date

/**
 * Chats between Ana (MainActivity, on screen) and Budi (a second AppViewModel, his own app state).
 * SendiApi holds one session per process, so the two users take turns: a turn stops the other
 * user's session (its poll loop and listeners) and signs the stub in as the user whose turn it is.
 * Both share the process's message store, so Budi's turn starts from an emptied store, as his own
 * phone would: what he then shows came through the mailbox.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = app.ctx
    private val ana get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    private fun until(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Budi signs up first, from his own view model; his E2E key reaches his card. */
    private fun signUpBudi(): AppViewModel {
        runBlocking { SendiApi.authGoogle(ctx, "stub-id:budi@sendi.test"); SendiApi.register("Budi", "+6281111111111") }
        val budi = AppViewModel()
        budi.attachContext(ctx)
        budi.beginColdStart(false)
        until { budi.phase == AuthPhase.READY && runBlocking { SendiApi.getUser(budi.myUid!!) }!!.optString("e2eKey").isNotBlank() }
        budi.stopSession()
        return budi
    }

    private fun signInAna() {
        rule.toHome(rule.activity)
        until { ana.myE2ePub != null }
    }

    /** Home → Chat baru → Budi's PIN → his room. */
    private fun openRoomWithBudi(budiUid: String) {
        val pin = runBlocking { SendiApi.getUser(budiUid) }!!.getString("pin")
        rule.onNodeWithContentDescription("Chat baru").performClick()
        rule.onNodeWithText("PIN Sendi…").performTextInput(pin)
        rule.waitForText("PIN $pin")
        rule.onNodeWithText("PIN $pin").performClick()
        rule.waitForText("Tulis pesan…")
    }

    /** Ana's DM with [uid], opened on screen; returns its chat id. */
    private fun enterDm(uid: String): String {
        var chatId = ""
        rule.runOnUiThread { ana.openDm(uid) { chatId = it; ana.push(Screen.ChatRoom(it)) } }
        rule.waitForText("Tulis pesan…")
        return chatId
    }

    private fun send(text: String) {
        rule.onNodeWithText("Tulis pesan…").performTextInput(text)
        rule.onNodeWithContentDescription("Kirim").performClick()
    }

    /** Budi's turn: Ana's app stops (no session, no uid: a late coroutine of hers can't fetch or ack
     *  Budi's mail), Budi's session starts on his (emptied) store and drains his mailbox. */
    private fun budiTurn(budi: AppViewModel) {
        ana.stopSession()
        ana.sessionUid = null
        runBlocking { MessageStore.clearAll(ctx); SendiApi.authGoogle(ctx, "stub-id:budi@sendi.test") }
        budi.startSession()
    }

    /** A look at the server as Budi while it is Ana's turn; Ana's session is back before anything else runs. */
    private fun <T> asBudi(block: suspend () -> T): T = runBlocking {
        SendiApi.authGoogle(ctx, "stub-id:budi@sendi.test")
        try { block() } finally { SendiApi.authGoogle(ctx, "stub-id:ana@sendi.test") }
    }

    private fun stored(id: String) = runBlocking { MessageStore.rowById(ctx, id) }

    @Test fun dmTextIsSealedForBudiAndShownInHisRoom() {
        val budi = signUpBudi()
        signInAna()
        openRoomWithBudi(budi.myUid!!)
        send("Halo Budi")
        rule.waitForText("✓")
        val chatId = ana.roomChat?.id ?: ana.chats.single().id
        val anaUid = ana.myUid

        // The mailbox holds one envelope, for Budi only, sealed to his key: no plain text on the wire.
        val env = asBudi { SendiApi.fetchEnvelopes() }.single()
        assertEquals(listOf(budi.myUid), (0 until env.getJSONArray("recipients").length()).map { env.getJSONArray("recipients").getString(it) })
        val body = env.getJSONObject("body")
        assertTrue(E2e.isSealed(body))
        assertEquals(E2eCrypto.fingerprintOf(budi.myE2ePub!!), E2e.sealedFor(body))
        assertFalse(body.toString().contains("Halo Budi"))

        budiTurn(budi)
        until { runBlocking { SendiApi.fetchEnvelopes() }.isEmpty() }   // opened, stored and acked
        budi.openRoom(chatId)
        assertEquals(listOf("Halo Budi"), budi.roomMessages.map { it.text })
        assertEquals(anaUid, budi.roomMessages.single().senderId)

        // Opening the room marks it read on the chat: Ana's chat list shows her message as read.
        until { runBlocking { SendiApi.getChat(chatId) }!!.toChatItem().readAt[budi.myUid!!] != null }
        val chat = runBlocking { SendiApi.getChat(chatId) }!!.toChatItem()
        assertEquals(0L, chat.myUnread(budi.myUid!!))
        ana.sessionUid = anaUid
        assertEquals(3, ana.chatListReceipt(chat, null))
    }

    @Test fun blankIsRefusedAndOverlongIsCut() {
        signInAna()
        var chatId = ""
        rule.runOnUiThread { ana.openDm("u-other") { chatId = it } }
        rule.runOnUiThread { ana.sendText(chatId, "   "); ana.sendText(chatId, "x".repeat(AppViewModel.MAX_MESSAGE_CHARS + 50)) }
        until { runBlocking { MessageStore.loadWindow(ctx, chatId, 10) }.isNotEmpty() }
        assertEquals(listOf(AppViewModel.MAX_MESSAGE_CHARS), runBlocking { MessageStore.loadWindow(ctx, chatId, 10) }.map { it.item.text.length })
    }

    @Test fun homeListsPinnedChatsFirstThenTheNewestWithTheirPreviewAndArchives() {
        signInAna()
        val me = ana.myUid!!
        val (cici, dedi) = listOf("cici" to "Cici", "dedi" to "Dedi").map { (e, n) -> Peer(app.server.url, "$e@sendi.test", n) }
        for ((peer, text) in listOf(cici to "Dari Cici", dedi to "Dari Dedi")) {
            val chatId = pairIdOf(me, peer.uid)
            peer.call("PUT", "/chats/$chatId", JSONObject().put("type", "dm").put("members", JSONArray(listOf(me, peer.uid).sorted())))
            peer.send(chatId, me, JSONObject().put("id", "m-${peer.uid}").put("senderId", peer.uid).put("type", "text")
                .put("text", text).put("createdAt", System.currentTimeMillis()))
            Thread.sleep(20)
        }
        rule.runOnUiThread { ana.refreshDirectoryLight(); ana.syncInbox() }
        rule.waitForText("Dari Dedi")
        rule.waitForText("Dari Cici")
        fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Dari Dedi") < top("Dari Cici"))
        fun menu(of: String, action: String) {
            rule.onNode(hasText(of) and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
            rule.onNodeWithText(action).performClick()
        }
        menu("Dari Cici", "Sematkan")
        rule.waitUntil(15_000) { idleMain(); top("Dari Cici") < top("Dari Dedi") }

        // The row menu archives; the archive gives it back.
        menu("Dari Dedi", "Arsipkan")
        rule.onNodeWithText("Diarsipkan").performClick()
        rule.waitForText("1 obrolan")
        rule.onNodeWithText("Keluarkan dari arsip").performClick()
        rule.waitForText("Tidak ada obrolan diarsipkan")
        until { runBlocking { SendiApi.getChat(pairIdOf(me, dedi.uid)) }?.optJSONArray("archivedBy")?.length() == 0 }
    }

    @Test fun pinAtMostThreeChats() {
        signInAna()
        val ids = (1..4).map { n -> var id = ""; rule.runOnUiThread { ana.openDm("u-friend$n") { id = it } }; id }
        var limitHits = 0
        rule.runOnUiThread { ids.forEach { ana.togglePin(it) { limitHits++ } } }
        assertEquals(1, limitHits)
        until { ids.take(3).all { id -> runBlocking { SendiApi.getChat(id) }?.optJSONArray("pinnedBy")?.length() == 1 } }
        // A chat refresh that read the server before the pins landed can put an unpinned copy back
        // until the next poll; that poll, run now, reads the pins.
        rule.runOnUiThread { ana.refreshDirectoryLight() }
        until { ana.chats.filter { ana.myUid in it.pinnedBy }.map { it.id }.toSet() == ids.take(3).toSet() }
        // Unpinning is never blocked, and frees a place.
        rule.runOnUiThread { ana.togglePin(ids[0]) { limitHits++ }; ana.togglePin(ids[3]) { limitHits++ } }
        assertEquals(1, limitHits)
    }

    @Test fun deleteForAllWithinTheWindowTombstonesBothSides() {
        val budi = signUpBudi()
        signInAna()
        openRoomWithBudi(budi.myUid!!)
        send("Salah kirim")
        rule.waitForText("✓")
        val chatId = ana.roomChat?.id ?: ana.chats.single().id
        val msg = ana.roomMessages.single()

        // The window edge: just inside it may go, just past it may not (and sends nothing).
        val now = System.currentTimeMillis()
        assertTrue(ana.canDeleteForAll(msg.copy(createdAt = Date(now - AppViewModel.DELETE_FOR_ALL_WINDOW_MS + 5_000))))
        val old = msg.copy(id = "old", createdAt = Date(now - AppViewModel.DELETE_FOR_ALL_WINDOW_MS - 5_000))
        assertFalse(ana.canDeleteForAll(old))
        rule.runOnUiThread { ana.deleteForAll(chatId, old) }

        rule.onNode(hasText("Salah kirim") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("Hapus untuk semua").performClick()
        rule.onNodeWithText("Hapus").performClick()
        rule.waitForText("Pesan ini dihapus")
        until { asBudi { SendiApi.fetchEnvelopes() }.size == 2 }

        budiTurn(budi)
        until { stored(msg.id)?.item?.deletedForAll == true }
    }

    @Test fun deletedChatLeavesHomeUntilTheNextMessage() {
        val cici = Peer(app.server.url, "cici@sendi.test", "Cici")
        signInAna()
        val chatId = enterDm(cici.uid)
        send("Halo")
        rule.waitForText("✓")
        rule.runOnUiThread { ana.pop() }
        rule.waitForText("Cici")
        // The Home dialog's "Hapus": the chat and its stored messages go.
        rule.onNode(hasText("Cici") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("Hapus").performClick()
        rule.onAllNodesWithText("Hapus").onLast().performClick()
        until { rule.onAllNodesWithText("Cici").fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { MessageStore.loadWindow(ctx, chatId, 10) }.isEmpty())

        // Cici writes again: the chat is back on Home.
        cici.send(chatId, ana.myUid!!, JSONObject().put("id", "m2").put("senderId", cici.uid).put("type", "text")
            .put("text", "Masih di sana?").put("createdAt", System.currentTimeMillis()))
        rule.runOnUiThread { ana.refreshDirectoryLight() }
        rule.waitForText("Cici")
    }

    @Test fun typingReplyAndPhotoWithItsViewerInTheRoom() {
        val cici = Peer(app.server.url, "cici@sendi.test", "Cici")
        signInAna()
        val chatId = enterDm(cici.uid)
        cici.send(chatId, ana.myUid!!, JSONObject().put("id", "q1").put("senderId", cici.uid).put("type", "text")
            .put("text", "Mau makan?").put("createdAt", System.currentTimeMillis()))
        // The server's push rings the doorbell: the app fetches its mail.
        val doorbell = Robolectric.setupService(SendiMessagingService::class.java)
        doorbell.onMessageReceived(RemoteMessage(mapOf("kind" to "mail")))
        rule.waitForText("Mau makan?")

        // Cici is typing: Ana's room header says so.
        cici.call("PUT", "/chats/$chatId", JSONObject(cici.call("GET", "/chats/$chatId"))
            .put("typing", JSONObject().put(cici.uid, System.currentTimeMillis())))
        doorbell.onMessageReceived(RemoteMessage(mapOf("kind" to "directory")))
        rule.waitForText("mengetik…")

        // A reply carries the quoted message to Cici and shows its quote.
        rule.onNode(hasText("Mau makan?") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("Balas").performClick()
        send("Ayo")
        rule.waitForText("Cici: Mau makan?")
        until { cici.bodies().any { it.optString("replyToId") == "q1" && it.optString("text") == "Ayo" } }

        // A photo from the picker goes out as a full image with its thumbnail.
        rule.onNodeWithContentDescription("Kirim foto").performClick()
        rule.waitForText("Pakai Pemilih Sistem")
        rule.onNodeWithText("Pakai Pemilih Sistem").performClick()
        rule.answerPicker(rule.activity, Uri.fromFile(jpegFile(ctx.cacheDir)))
        until { cici.bodies().any { it.optString("type") == "image" && it.optString("imgB64").isNotBlank() && it.optString("thumbB64").isNotBlank() } }
        // Its viewer saves and shares it; once the storage screen cleared chat photos, it downloads it again.
        rule.waitUntil(15_000) { idleMain(); rule.onAllNodesWithContentDescription("Foto").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Foto").performClick()
        rule.onNodeWithText("Simpan").performClick()
        rule.waitForToast("Foto disimpan ke galeri HP.")
        rule.onNodeWithText("Bagikan").performClick()
        until { shadowOf(ctx).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.action == Intent.ACTION_SEND }
        rule.onNodeWithContentDescription("Tutup").performClick()
        runBlocking { ImageCache.clearCategory(ctx, ImageCache.MediaCategory.CHAT) }
        rule.onNodeWithContentDescription("Foto").performClick()
        rule.onNodeWithText("Unduh foto").performClick()
        rule.waitForText("Bagikan")
        rule.onNodeWithContentDescription("Tutup").performClick()
        // The chat's info lists it among the media.
        rule.runOnUiThread { ana.push(Screen.ChatInfo(chatId)) }
        rule.waitForText("MEDIA (1)")
    }

    @Test fun olderMessagesLoadPastTheRoomWindow() {
        signInAna()
        var chatId = ""
        rule.runOnUiThread { ana.openDm("u-friend") { chatId = it } }
        val start = System.currentTimeMillis() - 3_600_000
        runBlocking { MessageStore.upsertAll(ctx, chatId, (1..160).map { MessageItem("m$it", "u-friend", text = "pesan $it", createdAt = Date(start + it * 1000L)) }, emptySet()) }
        rule.runOnUiThread { ana.push(Screen.ChatRoom(chatId)) }
        rule.waitUntil(15_000) { idleMain(); ana.roomMessages.size == 150 }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Muat pesan lama"))
        rule.onNodeWithText("Muat pesan lama").performClick()
        rule.waitUntil(15_000) { idleMain(); ana.roomMessages.size == 160 }
        assertEquals("pesan 1", ana.roomMessages.first().text)
    }

    @Test fun syncRepairChecksTheStoreAndRestartsTheApp() {
        signInAna()
        rule.onNodeWithText("Pengaturan").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Perbaiki Sinkronisasi"))
        rule.onNodeWithText("Perbaiki Sinkronisasi").performClick()
        rule.onNodeWithText("Perbaiki").performClick()
        // The app starts itself again in a fresh task.
        var restart: Intent? = null
        rule.waitUntil(30_000) { idleMain()
            restart = generateSequence { shadowOf(ctx).nextStartedActivity }.firstOrNull { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 }
            restart != null
        }
        assertEquals(MainActivity::class.java.name, restart!!.component?.className)
    }

    @Test fun failedSendIsRetriedOrDiscardedAndReturnedOneResent() {
        signInAna()
        val chatId = enterDm("u-friend")

        // Server unreachable: the message fails; once it is back, "Kirim ulang" sends it.
        SendiApi.baseUrl = "http://127.0.0.1:9"
        send("Pesan satu")
        rule.waitForText("gagal")
        SendiApi.baseUrl = app.server.url
        rule.onNodeWithText("Kirim ulang").performClick()
        rule.waitForText("✓")
        val sent = ana.roomMessages.single()

        // A second failure is discarded: the row goes.
        SendiApi.baseUrl = "http://127.0.0.1:9"
        send("Pesan dua")
        rule.waitForText("gagal")
        SendiApi.baseUrl = app.server.url
        rule.runOnUiThread { ana.discardPendingSend(ana.roomMessages.first { it.text == "Pesan dua" }.id) }
        until { rule.onAllNodesWithText("Pesan dua").fetchSemanticsNodes().isEmpty() }

        // The mailbox hands back an expired envelope of the first message: it shows as not delivered
        // and is resent.
        runBlocking { SendiApi.sendEnvelope(chatId, listOf("u-friend"), JSONObject().put("id", sent.id), ttlSeconds = 0) }
        rule.runOnUiThread { ana.syncInbox() }
        rule.waitForText("tidak terkirim")
        rule.onNodeWithText("Kirim ulang").performClick()
        rule.waitForText("✓")
    }

    /** A send the process died in (still "mengirim…" after two minutes) goes out 5 s after the session starts. */
    @Test fun strandedSendIsRecoveredAfterSessionStart() {
        signInAna()
        var chatId = ""
        rule.runOnUiThread { ana.openDm("u-friend") { chatId = it } }
        until { chatId.isNotEmpty() }
        val stranded = MessageItem("m-stranded", ana.myUid!!, text = "Tertahan", createdAt = Date(System.currentTimeMillis() - 180_000))
        runBlocking { MessageStore.insertOutgoing(ctx, chatId, stranded) }
        // The phone has internet (Robolectric's network has no capabilities until given some).
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        until { stored("m-stranded")?.sendState == MessageStore.SEND_NORMAL }
        assertEquals("m-stranded", runBlocking { SendiApi.getChat(chatId) }!!.optString("lastMessageId"))
    }

    @Config(qualifiers = "w320dp-h891dp")   // the rename dialog holds a text field
    @Test fun groupReachesMembersAndIsManagedFromInfo() {
        val budi = signUpBudi()
        signInAna()
        var chatId = ""
        rule.runOnUiThread { ana.createGroup("Keluarga", listOf(budi.myUid!!, "u-cici")) { chatId = it; ana.push(Screen.ChatRoom(it)) } }
        rule.waitForText("Tulis pesan…")
        send("Halo semua")
        rule.waitForText("✓")
        val msgId = ana.roomMessages.single().id

        rule.runOnUiThread { ana.push(Screen.ChatInfo(chatId)) }
        rule.waitForText("3 anggota")
        rule.waitForText("Budi")
        rule.onNodeWithText("Ubah Nama Grup").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Keluarga Besar")
        rule.onNodeWithText("Simpan").performClick()
        until { runBlocking { SendiApi.getChat(chatId) }!!.optString("name") == "Keluarga Besar" }
        rule.runOnUiThread { ana.addGroupMember(chatId, "u-dedi") }
        rule.waitForText("4 anggota")
        rule.runOnUiThread { ana.removeGroupMember(chatId, "u-cici") }
        rule.waitForText("3 anggota")
        // The last admin leaves: the first remaining member becomes admin.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Keluar dari grup"))
        rule.onNodeWithText("Keluar dari grup").performClick()
        rule.onNodeWithText("Keluar").performClick()
        until { asBudi { SendiApi.getChat(chatId) }!!.let { doc ->
            doc.getJSONArray("admins").toString() == "[\"${budi.myUid}\"]" && doc.getJSONArray("members").length() == 2 } }

        budiTurn(budi)
        until { stored(msgId)?.chatId == chatId }
        assertEquals("Halo semua", stored(msgId)!!.item.text)
    }
}
