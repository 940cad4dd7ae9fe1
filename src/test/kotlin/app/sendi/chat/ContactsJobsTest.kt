/*
 * Drives the contact, invite, new-chat and block flows of MainActivity through Compose semantics
 * as Ana. Other users are signed in and act directly through SendiApi against the stub server that
 * AppRule holds. Each test starts at the login screen and signs Ana in. Other accounts are used
 * only inside asUser, which restores Ana's Google session afterwards, so later UI steps and API
 * checks run as her again. Results and toasts land on the main looper, so waits go through until,
 * which idles that looper before each check. refresh stands in for the periodic directory poll, so
 * server-side changes reach the view model at once.
 */
package app.sendi.chat

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import app.sendi.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Contacts by PIN, invites, new chat search, block list — Ana through MainActivity, others through SendiApi. */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    /**
     * AppRule is ordered outside the Compose rule, so the stub server and context it provides
     * exist before MainActivity launches.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on every access from the activity the rule currently holds. The provider hands
     * back that activity's existing AppViewModel rather than a fresh one.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * Throws until a user is signed in, so it is only read after signIn.
     */
    private val ana get() = vm.myUid!!

    /** Another user signed in and registered through SendiApi; returns (uid, PIN). Ana's session comes back after. */
    private fun newUser(email: String, name: String, pin: String? = null): Pair<String, String> = asUser(email) {
        // Runs as the given account: register, then optionally claim a chosen PIN, then read back
        // the uid. Every user made here gets the same phone number.
        SendiApi.register(name, "+6281100000000")
        if (pin != null) SendiApi.claimPin(pin)
        // The PIN is read back from the server rather than echoing the argument, so callers get
        // the stored value whether or not pin was given.
        SendiApi.uid!! to SendiApi.getUser(SendiApi.uid!!)!!.getString("pin")
    }

    /**
     * Signs in as the stub account built from the email and runs block. The finally
     * re-authenticates as Ana even when block throws, so a failed assertion inside never leaves
     * SendiApi on another user.
     */
    private fun <T> asUser(email: String, block: suspend () -> T): T = runBlocking {
        SendiApi.authGoogle(app.ctx, "stub-id:$email")
        try { block() } finally { SendiApi.authGoogle(app.ctx, "stub-id:ana@sendi.test") }
    }

    /** Paid, as only a test may make it: the stub server keeps every card unpaid, so later card reads stay paid too. */
    @Suppress("UNCHECKED_CAST")
    private fun paid(uid: String) {
        // Reads StubServer's private users map by reflection from the live server and mutates that
        // account's JSON in place. getValue throws if the uid has no record.
        val users = StubServer::class.java.getDeclaredField("users").apply { isAccessible = true }.get(app.server) as Map<String, JSONObject>
        users.getValue(uid).put("premium", true)
    }

    /**
     * Runs before every test, so each flow begins only once the login screen is shown.
     */
    @Before fun loginShows() = rule.waitForText("Masuk dengan Google")

    private fun signIn() = rule.toHome(rule.activity)

    /**
     * Opens the Kontak tab, then its PIN screen, and waits for the add form's heading, so field
     * indices below refer to that form.
     */
    private fun openKontak() {
        rule.onNodeWithText("Kontak").performClick()
        rule.onNodeWithText("Kontak & Tambah lewat PIN").performClick()
        rule.waitForText("Tambah Kontak Baru")
    }

    /**
     * Picks the i-th editable text node in composition order. On the Kontak form 0 is the name and
     * 1 is the PIN; on the new-chat screen 0 is the search box.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * Each field is cleared before typing, so repeated calls in one test replace the previous
     * input instead of appending to it.
     */
    private fun addContact(name: String, pin: String) {
        field(0).performTextClearance(); field(0).performTextInput(name)
        field(1).performTextClearance(); field(1).performTextInput(pin)
        rule.onNodeWithText("Simpan").performClick()
    }

    /** Waits for [cond], running the main looper meanwhile (results and toasts are posted to it). */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /**
     * The toast check runs after the action, and until idles the main looper so a toast posted
     * asynchronously is seen.
     */
    private fun expectToast(text: String, action: () -> Unit) {
        action()
        until { ShadowToast.showedToast(text) }
    }

    /** What the app's 20 s poll does, run now. */
    private fun refresh() = rule.runOnUiThread { vm.refreshDirectoryLight() }

    /**
     * Types into the search box without clearing it; callers that search again clear the field
     * themselves.
     */
    private fun openNewChatWith(query: String) {
        rule.onNodeWithContentDescription("Chat baru").performClick()
        rule.waitForText("Chat Baru")
        field(0).performTextInput(query)
    }

    @Test fun addByPinInvitesAndTheAcceptedContactOpensTheChat() {
        val (budi, pin) = newUser("budi@sendi.test", "Budi")
        signIn()
        openKontak()
        // The PIN is typed in lower case, and the pending label that follows shows Budi was still
        // resolved.
        addContact("Budi Teman", pin.lowercase())
        rule.waitForText("undangan terkirim · menunggu balasannya")
        val invite = asUser("budi@sendi.test") { SendiApi.myInvites().single() }
        // The server-side invite must run from Ana to Budi and still be pending.
        assertEquals(listOf(ana, budi, "pending"), listOf("fromUid", "toUid", "status").map { invite.optString(it) })
        asUser("budi@sendi.test") { SendiApi.decideInvite(invite.getString("id"), true) }
        // Pulls the acceptance into the view model now; the pending label should then vanish and
        // Budi should join relPartners.
        refresh()
        until { rule.onAllNodesWithText("undangan terkirim", substring = true).fetchSemanticsNodes().isEmpty() }
        until { budi in vm.relPartners }
        // The accepted contact, who has set no status text, can be called (a premium feature: paid here by the test).
        until { vm.profiles[budi] != null }
        // paid changes only the server record. refreshMyPremium must reload it before iAmPremium
        // turns true and the call entry becomes enabled.
        paid(ana)
        rule.runOnUiThread { vm.refreshMyPremium() }
        until { vm.iAmPremium }
        rule.onNode(hasText("Budi Teman") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
        until { rule.onAllNodes(hasText("Panggilan") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Panggilan").performClick()
        // Inviting someone who is already a contact is refused with a toast instead of creating
        // another invite.
        expectToast("Kalian sudah menjadi kontak.") { rule.runOnUiThread { vm.sendInvite(budi) } }
        rule.onNodeWithText("Budi Teman").performClick()
        // Tapping the accepted row opens the DM whose id pairIdOf derives from the two uids.
        until { vm.navStack.last() == Screen.ChatRoom(pairIdOf(ana, budi)) }
    }

    @Test fun unknownPinStaysUnresolvedUntilTheRecheckFindsIt() {
        signIn()
        openKontak()
        // No user has claimed CTRA2345 yet, so the contact is kept unresolved and cannot chat.
        expectToast("Kontak disimpan — PIN belum terdaftar.") { addContact("Citra", "CTRA2345") }
        rule.waitForText("belum bisa chat")
        // Citra claims that PIN only now, after the contact was saved.
        val (citra, _) = newUser("citra@sendi.test", "Citra", pin = "CTRA2345")
        rule.runOnUiThread { vm.pop() }
        // Re-entering the PIN screen runs the recheck. It reports the PIN found, and the book
        // entry is then bound to Citra's uid.
        expectToast("PIN ditemukan — kirim undangannya dari baris kontak.") {
            rule.onNodeWithText("Kontak & Tambah lewat PIN").performClick()
        }
        until { vm.myProfile?.contactBook?.singleOrNull()?.uid == citra }
    }

    @Test fun addAndInviteRefuseEmptyNameMalformedPinAndSelf() {
        signIn()
        openKontak()
        expectToast("Nama kontak tidak boleh kosong.") { addContact("", "ABCDEF") }
        // A-B has three characters and is still refused with this message.
        expectToast("PIN Sendi terdiri dari 3–8 karakter.") { addContact("Dia", "A-B") }
        // Ana's own PIN is refused both from the form and through sendInvite with her uid.
        expectToast("Ini PIN kamu sendiri.") { addContact("Aku", vm.myProfile!!.pin) }
        expectToast("Ini PIN kamu sendiri.") { rule.runOnUiThread { vm.sendInvite(ana) } }
        // None of the refused attempts may leave a book entry or a server invite behind.
        assertTrue(vm.myProfile!!.contactBook.isEmpty())
        assertTrue(runBlocking { SendiApi.myInvites() }.isEmpty())
    }

    @Test fun anOfficialAccountAddsContactsWithoutInvites() {
        val (budi, pin) = newUser("budi@sendi.test", "Budi")
        // Stores the email the stub Google sign-in will use. It is written with commit, so it is
        // in place before signIn; the test then waits for iAmOfficial.
        app.ctx.getSharedPreferences("stub_google", 0).edit().putString("email", "resmi@sendi.test").commit()
        signIn()
        until { vm.iAmOfficial }
        openKontak()
        addContact("Budi", pin)
        until { vm.myProfile?.contactBook?.singleOrNull()?.uid == budi }
        // The official account's entry counts as accepted at once, with no invite created on the
        // server.
        assertEquals(BookEntryState.ACCEPTED, vm.bookEntryState(vm.myProfile!!.contactBook.single()))
        assertTrue(runBlocking { SendiApi.myInvites() }.isEmpty())
    }

    @Test fun incomingInvitesAreAcceptedOrRejectedFromTheKontakTab() {
        signIn()
        // Ana's uid is read once here and passed into both asUser blocks as the invite target.
        val me = ana
        // Budi invites before Citra, and each of them gets a distinct phone number.
        val budi = asUser("budi@sendi.test") { SendiApi.register("Budi", "+6281100000001"); SendiApi.createInvite(me); SendiApi.uid!! }
        val citra = asUser("citra@sendi.test") { SendiApi.register("Citra", "+6281100000002"); SendiApi.createInvite(me); SendiApi.uid!! }
        refresh()
        rule.onNodeWithText("Kontak").performClick()
        rule.waitForText("UNDANGAN MASUK (2)")
        rule.waitForText("Citra")
        rule.onAllNodesWithText("Terima").onFirst().performClick()   // Budi's, the older one
        rule.waitForText("UNDANGAN MASUK (1)")
        // After one acceptance the count drops to one, and the only Tolak button left is Citra's.
        rule.onNodeWithText("Tolak").performClick()
        rule.waitForText("UNDANGAN MASUK (0)")
        // Accepting creates a relation whose pairId comes from the two uids. Rejecting marks
        // Citra's invite rejected and keeps her out of relPartners.
        assertEquals(pairIdOf(me, budi), asUser("budi@sendi.test") { SendiApi.myRels().single().optString("pairId") })
        assertEquals("rejected", asUser("citra@sendi.test") { SendiApi.myInvites().single().optString("status") })
        until { vm.myProfile?.contactBook?.singleOrNull()?.uid == budi }
        assertEquals(BookEntryState.ACCEPTED, vm.bookEntryState(vm.myProfile!!.contactBook.single()))
        assertTrue(citra !in vm.relPartners)
    }

    @Test fun newChatFindsAUserByPinAndOpensTheDm() {
        val (budi, pin) = newUser("budi@sendi.test", "Budi")
        signIn()
        // ZZZZ99 is claimed by no user here, which gives the not-found message.
        openNewChatWith("ZZZZ99")
        rule.waitForText("Tidak ada pengguna dengan PIN itu.")
        field(0).performTextClearance()
        field(0).performTextInput(pin)
        // The result row is labelled with the PIN, and tapping it opens the DM for the pair id of
        // the two uids.
        rule.waitForText("PIN $pin")
        rule.onNodeWithText("PIN $pin", substring = true).performClick()
        until { vm.navStack.last() == Screen.ChatRoom(pairIdOf(ana, budi)) }
    }

    @Test fun sentInviteIsNotRepeatedWhilePendingAndCanBeCancelled() {
        val (budi, pin) = newUser("budi@sendi.test", "Budi")
        signIn()
        openNewChatWith(pin)
        rule.waitForText("Kirim undangan")
        // The success toast names the recipient by the first eight characters of his uid.
        expectToast("Undangan terkirim ke ${budi.take(8)}.") { rule.onNodeWithText("Kirim undangan").performClick() }
        // A second tap while the first invite is pending only shows a toast; the server count
        // below stays at one.
        expectToast("Undanganmu masih menunggu persetujuan.") { rule.onNodeWithText("Kirim undangan").performClick() }
        assertEquals(1, asUser("budi@sendi.test") { SendiApi.myInvites() }.size)
        // pop leaves the new-chat screen so the Kontak tab can be reached.
        rule.runOnUiThread { vm.pop() }
        rule.onNodeWithText("Kontak").performClick()
        rule.waitForText("UNDANGAN TERKIRIM (1)")
        // Batalkan withdraws the invite, which also removes it from Budi's list on the server.
        rule.onNodeWithText("Batalkan").performClick()
        rule.waitForText("UNDANGAN TERKIRIM (0)")
        assertTrue(asUser("budi@sendi.test") { SendiApi.myInvites() }.isEmpty())
    }

    @Test fun senderSeesTheRejectionOnTheContactRow() {
        val (_, pin) = newUser("budi@sendi.test", "Budi")
        signIn()
        openKontak()
        addContact("Budi", pin)
        rule.waitForText("undangan terkirim · menunggu balasannya")
        // Budi rejects as himself through the API, and refresh then brings the rejection to Ana's
        // row.
        asUser("budi@sendi.test") { SendiApi.decideInvite(SendiApi.myInvites().single().getString("id"), false) }
        refresh()
        rule.waitForText("belum bisa chat")
        // Tapping a rejected row prompts to resend or delete instead of opening a chat.
        expectToast("Undangan ditolak — kirim ulang atau hapus kontaknya.") { rule.onNodeWithText("Budi").performClick() }
    }

    /**
     * Finds the contact row by its pending-invite label plus a click action. That label survives
     * the rename below, so the same matcher finds the row each time.
     */
    private fun longPressRow() =
        rule.onNode(hasText("undangan terkirim · menunggu balasannya") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)

    /** The row's long-press menu: "Salin" copies the PIN, "Edit" renames; "Hapus" removes the contact and cancels its pending invite. */
    @Config(qualifiers = "w320dp-h891dp")   // a dialog with a text field needs the narrower screen
    @Test fun contactMenuCopiesThePinRenamesAndRemovesTheContactWithItsInvite() {
        val (_, pin) = newUser("budi@sendi.test", "Budi")
        signIn()
        openKontak()
        addContact("Budi", pin)
        rule.waitForText("undangan terkirim · menunggu balasannya")
        longPressRow()
        rule.onNodeWithText("Salin").performClick()
        // The clipboard's first item must hold exactly Budi's PIN.
        assertEquals(pin, (rule.activity.getSystemService(ClipboardManager::class.java)!!).primaryClip!!.getItemAt(0).text.toString())
        longPressRow()
        rule.onNodeWithText("Edit").performClick()
        rule.waitForText("Simpan kontak")
        // Restricted to the dialog, so the Kontak form's own fields behind it are not matched; the
        // same holds for Simpan below.
        val nameField = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        nameField.performTextClearance(); nameField.performTextInput("Budi Kantor")
        expectToast("Kontak disimpan.") { rule.onNode(hasText("Simpan") and hasAnyAncestor(isDialog())).performClick() }
        rule.waitForText("Budi Kantor")
        longPressRow()
        rule.onNodeWithText("Hapus").performClick()
        rule.waitForText("Undangan yang masih menunggu ikut dibatalkan.")
        // Two nodes read Hapus here, and the last one is taken as the confirming button.
        expectToast("Kontak dihapus.") { rule.onAllNodesWithText("Hapus").onLast().performClick() }
        until { vm.myProfile?.contactBook?.isEmpty() == true }
        // asUser runs inside until, so accounts are switched on every check while waiting for the
        // invite to be cancelled server-side.
        until { asUser("budi@sendi.test") { SendiApi.myInvites() }.isEmpty() }
    }

    @Test fun blockedUserIsHiddenUntilUnblocked() {
        val (budi, pin) = newUser("budi@sendi.test", "Budi")
        signIn()
        openNewChatWith(pin)
        rule.waitForText("PIN $pin")
        rule.onNodeWithText("PIN $pin", substring = true).performClick()
        rule.waitForText("Budi")
        // Taps the first Budi node, which leads to a screen offering Blokir.
        rule.onAllNodesWithText("Budi").onFirst().performClick()
        rule.waitForText("Blokir")
        rule.onNodeWithText("Blokir").performClick()
        // The first Blokir tap asks for confirmation, and the last matching node confirms it.
        rule.onAllNodesWithText("Blokir").onLast().performClick()
        until { vm.myProfile?.blocked == listOf(budi) }
        openNewChatWith(pin)
        // A blocked user no longer turns up by PIN.
        rule.waitForText("Tidak ada pengguna dengan PIN itu.")
        rule.runOnUiThread { vm.pop() }
        rule.onNodeWithText("Pengaturan").performClick()
        rule.onNodeWithText("Terblokir").performClick()
        rule.waitForText("Budi")
        rule.onNodeWithText("Buka blokir").performClick()
        // After unblocking, the list is empty and the same PIN search finds Budi again.
        rule.waitForText("Tidak ada akun diblokir")
        rule.runOnUiThread { vm.pop() }
        rule.onNodeWithText("Chat").performClick()
        openNewChatWith(pin)
        rule.waitForText("PIN $pin")
    }
}
