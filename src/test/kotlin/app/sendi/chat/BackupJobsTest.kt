/*
 * Robolectric tests of Drive backup: connecting an account, backing up after consent, the password
 * lock, restore on a fresh install, the auto-backup worker and backing up before sign-out. Each
 * test drives MainActivity's screens and AppViewModel, then reads the results back from
 * BackupPrefs, BackupCrypto, MessageStore and DriveBackup. backupOnOldPhone builds a backup as an
 * earlier phone would, then wipes everything local, so the UI meets it as on a fresh install.
 * Several waits move the paused main looper by hand, because view model work resumes there.
 */
package app.sendi.chat

import android.app.Activity
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Drive backup and restore from the Pencadangan screen and the worker, against the stub Drive.
 * 320dp wide: wider windows freeze a dialog holding a text field (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class BackupJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val ctx get() = app.ctx

    /**
     * Ends right after the save click without waiting; callers wait for the next screen
     * themselves, either Pengaturan or the restore offer.
     */
    private fun signInAndOnboard() {
        rule.waitForText("Masuk dengan Google")
        rule.signInWithGoogle(rule.activity)
        rule.waitForText("Kenalan Dulu")
        rule.onNodeWithText("Username").performTextInput("Ana")
        rule.onNodeWithText("Nomor HP").performTextInput("081234567890")
        rule.onNodeWithText("Simpan & Mulai").performClick()
    }

    /** Signs in and opens Pencadangan, then connects Google Drive there (a sign-in with the Drive scope). */
    private fun openBackup() {
        signInAndOnboard()
        rule.waitForText("Pengaturan")
        // Screen.Backup is pushed onto the view model's stack directly rather than reached by
        // navigating.
        rule.runOnUiThread { vm.push(Screen.Backup) }
        rule.onNodeWithText("Hubungkan Google Drive").performClick()
        rule.waitForIdle()
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, started.intent)
        rule.waitForText("ana@sendi.test")
    }

    /**
     * One outgoing text m1 in chat c1, so a backup has something to hold; an emptied store gives
     * the Tidak ada data di HP ini failure instead.
     */
    private fun addMessage(uid: String) = runBlocking {
        MessageStore.insertOutgoing(ctx, "c1", MessageItem("m1", uid, text = "halo"))
    }

    @Test fun connectBackupNowAfterConsentAndDisconnect() {
        openBackup()
        addMessage(vm.myUid!!)
        // On Google's side the user revoked Drive access: the backup asks for consent, the user allows it.
        ctx.getSharedPreferences("stub_google", 0).edit().remove("consent:ana@sendi.test").commit()
        rule.onNodeWithText("Cadangkan Sekarang").performClick()
        // The backup asks for consent by starting an activity; peek waits for that request without
        // taking it off the queue.
        rule.waitUntil(15_000) { idleMain(); shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("app.sendi.stub.GOOGLE_CONSENT", started.intent.action)
        // Consent is granted in the stub's prefs before the result is delivered, so the retried
        // backup finds it.
        ctx.getSharedPreferences("stub_google", 0).edit().putBoolean("consent:ana@sendi.test", true).commit()
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        rule.waitForText("Terakhir berhasil")
        rule.waitForText("Di Drive:")
        // No lock was set, so the info read back from Drive must report the backup as not locked.
        assertFalse(vm.backupInfo!!.locked)
        // A later failure (an emptied phone keeps the Drive copy) shows over the earlier success.
        runBlocking { MessageStore.clearAll(ctx) }
        rule.onNodeWithText("Cadangkan Sekarang").performClick()
        rule.waitForText("Cadangan terakhir gagal: Tidak ada data di HP ini")

        rule.onNodeWithText("Putuskan").performClick()
        rule.waitForText("Belum terhubung")
    }

    @Test fun backupLockEnableChangeAndDisable() {
        openBackup()
        rule.onNodeWithText("Aktifkan kunci").performClick()
        // rahasia1 meets the six-character minimum the field label asks for.
        rule.onNodeWithText("Kata sandi baru (min. 6)").performTextInput("rahasia1")
        rule.onNodeWithText("Simpan").performClick()
        rule.waitForText("Cadangan terenkripsi dengan kata sandimu.")
        rule.onNodeWithText("Cadangkan Sekarang").performClick()
        // A backup made while the lock is on is shown as terkunci.
        rule.waitForText("terkunci")

        // Changing needs the current password: a wrong one is refused.
        rule.runOnUiThread { vm.changeBackupLock("salah999", "baru1234") }
        rule.waitForText("Kata sandi cadangan salah.")

        // The right one sets a new lock: the new password verifies, the old one no longer.
        val oldSalt = BackupPrefs.lockSaltB64(ctx)
        rule.runOnUiThread { vm.changeBackupLock("rahasia1", "baru1234") }
        // A condition reading no node does not idle the paused main looper, where the change resumes.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); BackupPrefs.lockSaltB64(ctx) != oldSalt }
        assertTrue(BackupCrypto.verifyPassword(ctx, "baru1234"))
        assertFalse(BackupCrypto.verifyPassword(ctx, "rahasia1"))

        // Disabling with the current password removes the lock.
        rule.runOnUiThread { vm.disableBackupLock("baru1234") }
        rule.waitForText("Cadangan tidak terenkripsi kata sandi.", 30_000)
        assertFalse(BackupPrefs.lockEnabled(ctx))
        // Disabling the lock drops the stored salt as well as the flag.
        assertEquals(null, BackupPrefs.lockSaltB64(ctx))
    }

    /** The old phone: ana's history and E2E identity backed up to her Drive; then nothing of it stays here. */
    private fun backupOnOldPhone(password: String?): String = runBlocking {
        // The session is opened before ensureIdentity, so the identity is made for Ana's uid.
        SendiApi.authGoogle(ctx, "stub-id:ana@sendi.test")
        val uid = SendiApi.uid!!
        val pub = E2e.ensureIdentity(ctx, uid)
        addMessage(uid)
        // Connects Drive by reading an account from the sign-in intent of DriveBackup's sign-in
        // options.
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.getClient(ctx, DriveBackup.signInOptions()).signInIntent)
        // With a password, the value installLock returns is passed to runBackup; without one, null
        // is passed.
        DriveBackup.runBackup(ctx, password?.let { BackupCrypto.installLock(ctx, it) })
        // Everything local goes: messages, E2E keys, the lock, the session and the Google account,
        // leaving only the Drive copy and the server profile.
        MessageStore.clearAll(ctx)
        E2e.clearAll(ctx)
        BackupCrypto.removeLock(ctx)
        SendiApi.clearSession(ctx)
        DriveBackup.signOutGoogle(ctx)
        // The old public key is returned, so a restore can be checked against it.
        pub
    }

    @Test fun lockedRestoreOnFreshInstallNeedsThePassword() {
        val oldPub = backupOnOldPhone("rahasia1")
        signInAndOnboard()
        rule.waitForText("Cadangan ditemukan")
        rule.onNodeWithText("Pulihkan").performClick()
        rule.waitForText("Cadangan terkunci")
        rule.onNodeWithText("Kata sandi cadangan").performTextInput("salah999")
        // The dialog's Pulihkan is the last of the two matching nodes; the first is the offer's
        // own button behind the dialog.
        rule.onAllNodesWithText("Pulihkan").onLast().performClick()
        rule.waitForText("Kata sandi salah, atau berkas cadangan rusak.")
        rule.onNodeWithText("Batal").performClick()
        rule.onNodeWithText("Pulihkan").performClick()
        rule.onNodeWithText("Kata sandi cadangan").performTextInput("rahasia1")
        rule.onAllNodesWithText("Pulihkan").onLast().performClick()
        // Restore is done once the offer is cleared and restoreBusy is false.
        rule.waitUntil(20_000) { idleMain(); vm.restoreOffer == null && !vm.restoreBusy }
        assertEquals(1, runBlocking { MessageStore.countMessages(ctx) })
        // The E2E public key must equal the old phone's, so the identity was restored rather than
        // made anew.
        assertEquals(oldPub, vm.myE2ePub)
    }

    @Test fun dismissedRestoreOfferHides() {
        backupOnOldPhone(null)
        signInAndOnboard()
        rule.waitForText("Cadangan ditemukan")
        val offered = vm.restoreOffer!!
        rule.onNodeWithText("Lewati").performClick()
        rule.waitForText("Pengaturan")
        // Skipping stores the offered backup's modified time as the dismissed one.
        assertEquals(offered.modifiedAtMillis, BackupPrefs.dismissedBackupModified(ctx))
    }

    @Test fun autoBackupRunsTheWorker() {
        // The test WorkManager with a synchronous executor runs the work on the calling thread
        // once the test driver marks its constraints and delay as met.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        openBackup()
        // The only toggleable node on the screen is taken as the auto-backup switch; turning it on
        // must enqueue the unique work sendi_auto_backup.
        rule.onNode(isToggleable()).performClick()
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("sendi_auto_backup").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.run { setAllConstraintsMet(work.id); setInitialDelayMet(work.id) }
        // lastOkAt above zero shows that the worker finished a backup.
        rule.waitUntil(20_000) { idleMain(); BackupPrefs.lastOkAt(ctx) > 0 }
        assertTrue(runBlocking { DriveBackup.fetchInfo(ctx) } != null)
    }

    @Test fun backupThenSignOut() {
        openBackup()
        rule.runOnUiThread { vm.backupThenSignOut() }
        // The sign-out waits on the backup with delay(250): the paused main looper's clock is moved on.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); vm.phase == AuthPhase.SIGNED_OUT }
        rule.waitForText("Masuk dengan Google")
        assertTrue(BackupPrefs.lastOkAt(ctx) > 0)
    }
}
