/*
 * Robolectric tests of sign-in, onboarding, sign-out, presence, the app lock and the version gate.
 * They drive MainActivity's Compose UI and check AppViewModel state and the user card read back
 * through SendiApi. AuthJobsTest lets its compose rule launch MainActivity at once, so each test
 * starts on a fresh sign-in screen. AuthColdStartJobsTest uses an empty compose rule, so a test
 * can store prefs first and then launch MainActivity itself through ActivityScenario. In both
 * classes AppRule is ordered before the compose rule, so its setup is done before any activity
 * starts.
 */
package app.sendi.chat

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import app.sendi.stub.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The process going to background (CREATED) or foreground (RESUMED), as ProcessLifecycleOwner tells
 * MainActivity. Set on its registry: under Robolectric, androidx.startup's process-wide instance keeps
 * ProcessLifecycleOwner bound to the first test's Application, so later activities don't move it.
 */
private fun process(state: Lifecycle.State) {
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = state
}

/**
 * True when at least one node holds the text as a substring; it fetches nodes once and never
 * waits, so callers wrap it in waitUntil or call it right after an idle.
 */
private fun ComposeTestRule.sees(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Ana's profile made earlier (another phone): her session is stored, as after a sign-in. */
private fun AppRule.registerAna() = runBlocking {
    // authGoogle runs first so register is made while signed in as Ana; runBlocking makes both
    // calls finish before the caller goes on.
    SendiApi.authGoogle(ctx, "stub-id:ana@sendi.test")
    SendiApi.register("Ana", "+6281234567890")
}

/**
 * Each test starts with MainActivity already launched by the compose rule. vm looks up the
 * activity's AppViewModel on every read, and card() fetches the signed-in user's record from the
 * server.
 */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    /**
     * Order 0 makes AppRule wrap the compose rule, so its setup runs before MainActivity is
     * created.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a stored value: ViewModelProvider returns the activity's existing
     * AppViewModel, so every read sees its current state.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * Both !! turn a missing session or a missing card into an immediate failure rather than a
     * confusing null later.
     */
    private fun card() = runBlocking { SendiApi.getUser(SendiApi.uid!!)!! }

    /**
     * Registers Ana and then drops only the local session, so the Google sign-in that follows
     * finds an existing profile and goes straight to the screen with Pengaturan rather than to
     * onboarding.
     */
    private fun signInKnownUser() {
        app.registerAna()
        SendiApi.clearSession(app.ctx)
        rule.waitForText("Masuk dengan Google")
        rule.signInWithGoogle(rule.activity)
        rule.waitForText("Pengaturan")
    }

    /**
     * No profile exists for the account, so sign-in must end on the onboarding screen showing
     * Kenalan Dulu.
     */
    private fun signInNewUser() {
        rule.waitForText("Masuk dengan Google")
        rule.signInWithGoogle(rule.activity)
        rule.waitForText("Kenalan Dulu")
    }

    @Test fun cancelledSignInShowsNoError() {
        rule.waitForText("Masuk dengan Google")
        // Backed out of the picker, then an answer without an account (the stand-in's SIGN_IN_CANCELLED).
        for ((code, data) in listOf(Activity.RESULT_CANCELED to null, Activity.RESULT_OK to Intent())) {
            rule.onNodeWithText("Masuk dengan Google").performClick()
            rule.waitForIdle()
            // The picker request MainActivity started is answered by hand with this round's code
            // and data; nextStartedActivityForResult also takes the request off the queue, so the
            // next round reads the new one.
            shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, code, data)
            rule.waitForIdle()
            // Neither answer may set authError, and the button must be clickable again for the
            // second round to start.
            assertNull(vm.authError)
            rule.onNodeWithText("Masuk dengan Google").assertIsEnabled()
        }
    }

    @Test fun refusedTokenShowsAuthError() {
        // A blank account email gives a token the server refuses with 401.
        app.ctx.getSharedPreferences("stub_google", 0).edit().putString("email", "").commit()
        rule.waitForText("Masuk dengan Google")
        rule.signInWithGoogle(rule.activity)
        rule.waitForText("Sesi masuk Google tidak valid. Coba lagi.")
    }

    @Test fun onboardingPutsNamePhoneAndPhotoOnTheCard() {
        signInNewUser()
        rule.onNodeWithContentDescription("Pilih foto profil").performClick()
        rule.waitForText("Pakai Pemilih Sistem")
        rule.onNodeWithText("Pakai Pemilih Sistem").performClick()
        // answerPicker hands back a JPEG written to the cache dir as the chosen photo.
        rule.answerPicker(rule.activity, Uri.fromFile(jpegFile(app.ctx.cacheDir)))
        rule.onNodeWithText("Username").performTextInput("Ana")
        // Typed as 0812-3456-7890; the card check below expects +6281234567890, that is dashes
        // dropped and the leading 0 replaced by 62.
        rule.onNodeWithText("Nomor HP").performTextInput("0812-3456-7890")
        // Polls for up to 10 seconds until the save button is enabled, since a click on a disabled
        // button would not save.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Simpan & Mulai") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Simpan & Mulai").performClick()
        rule.waitForText("Pengaturan")
        val card = card()
        assertEquals("+6281234567890", card.getString("phone"))
        // Only that some encoded photo reached the card is checked, not its content.
        assertTrue(card.optString("photoB64").isNotBlank())
    }

    @Test fun emptyNameIsRefusedAndAnExistingProfileGoesOn() {
        signInNewUser()
        rule.onNodeWithText("Nomor HP").performTextInput("081234567890")
        // With the name still empty the button stays disabled, so the view model is called
        // directly to reach its own check.
        rule.onNodeWithText("Simpan & Mulai").assertIsNotEnabled()
        var error: String? = null
        // runOnUiThread returns only after the block has run, so the error is read right after it;
        // a name of only spaces counts as empty.
        rule.runOnUiThread { vm.completeOnboarding("  ", "081234567890", null) { error = it } }
        assertEquals("Nama tidak boleh kosong.", error)
        // The profile exists already (an earlier attempt whose answer was lost): the 409 goes on.
        runBlocking { SendiApi.register("Ana", "+6281234567890") }
        rule.onNodeWithText("Username").performTextInput("Ana")
        rule.onNodeWithText("Simpan & Mulai").performClick()
        rule.waitForText("Pengaturan")
    }

    @Test fun signOutClearsTheSessionAndAColdStartStaysSignedOut() {
        signInKnownUser()
        val uid = SendiApi.uid!!
        // Waits until E2e holds a private key for the uid, so the null check after sign-out proves
        // an existing key was removed; each poll also calls idleMain.
        rule.waitUntil(10_000) { idleMain(); E2e.myPrivateKey(app.ctx, uid) != null }
        rule.onNodeWithText("Pengaturan").performClick()
        // Keluar may lie below the visible part of the scrollable settings list, so it is scrolled
        // into view before the click.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Keluar"))
        rule.onNodeWithText("Keluar").performClick()
        // Keluar opens a confirmation; Keluar Sekarang is what signs out.
        rule.onNodeWithText("Keluar Sekarang").performClick()
        rule.waitForText("Masuk dengan Google")
        // Every entry in sendi_session must be gone, not only the token.
        assertTrue(app.ctx.getSharedPreferences("sendi_session", 0).all.isEmpty())
        assertNull(E2e.myPrivateKey(app.ctx, uid))
        // A new AppViewModel on the same context models the next launch: beginColdStart(false)
        // must find nothing stored and land in SIGNED_OUT.
        val fresh = AppViewModel().apply { attachContext(app.ctx); beginColdStart(false) }
        assertEquals(AuthPhase.SIGNED_OUT, fresh.phase)
    }

    @Test fun presenceReachesTheCardWhileInForeground() {
        signInKnownUser()
        // Moves the paused main looper's clock on by 61 seconds, so heartbeat work delayed on it
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)) // the heartbeat's minute
        rule.waitUntil(10_000) { idleMain(); card().optBoolean("online") }
        // CREATED models the app going to the background, and the card's online flag must turn
        // false; RESUMED must turn it back on.
        process(Lifecycle.State.CREATED)
        rule.waitUntil(10_000) { idleMain(); !card().optBoolean("online") }
        process(Lifecycle.State.RESUMED)
        rule.waitUntil(10_000) { idleMain(); card().optBoolean("online") }
    }
}

/** Jobs that need a state stored before MainActivity starts (a cold start). */
@RunWith(RobolectricTestRunner::class)
class AuthColdStartJobsTest {
    /**
     * createEmptyComposeRule launches nothing, so each test stores its state first and then starts
     * MainActivity through ActivityScenario.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A background-then-foreground round with no clock movement between, so the time away is near
     * zero; waitForIdle lets the resume handling settle before the caller looks.
     */
    private fun awayAndBack() {
        process(Lifecycle.State.CREATED)
        process(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    @Test fun lockOpensAtColdStartUnlocksAndLocksAgainPastTheTimeout() {
        app.registerAna()
        AppLockPrefs.setEnabled(app.ctx, true)
        // With a one-minute timeout the quick return below stays unlocked, while TIMEOUT_IMMEDIATE
        // makes the next return lock.
        AppLockPrefs.setTimeoutKey(app.ctx, AppLockPrefs.TIMEOUT_1_MIN)
        // Biometrics reported as available, so the lock goes through BiometricPrompt, whose
        // current session the shadow then passes.
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15_000) { compose.sees("SendiApp Terkunci") }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitUntil(15_000) { compose.sees("Pengaturan") }
            awayAndBack() // back within the minute
            assertFalse(compose.sees("SendiApp Terkunci"))
            // The new timeout applies on the very next return without a restart, as the same
            // activity must lock again.
            AppLockPrefs.setTimeoutKey(app.ctx, AppLockPrefs.TIMEOUT_IMMEDIATE)
            awayAndBack()
            compose.waitUntil(15_000) { compose.sees("SendiApp Terkunci") }
        }
    }

    /** No biometric prompt can be had here (no hardware): a phone with a screen lock confirms that instead. */
    @Test fun lockWithoutBiometricsOpensThroughTheScreenLock() {
        app.registerAna()
        AppLockPrefs.setEnabled(app.ctx, true)
        // With biometrics refused and the keyguard marked secure, the device-credential screen is
        // the only way left to open the lock.
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        shadowOf(app.ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { compose.sees("SendiApp Terkunci") }
            // peek leaves the request queued, so the block below can still take it with
            // nextStartedActivityForResult.
            compose.waitUntil(15_000) { var asked = false; scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivityForResult
                assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.action)
                // Delivering RESULT_OK from the credential screen must open the lock and lead to
                // the screen with Pengaturan.
                shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, null)
            }
            compose.waitUntil(15_000) { compose.sees("Pengaturan") }
        }
    }

    @Test fun versionGateBlocksAboveThisBuildOnlyAndFailsOpen() {
        val blocked = "Versi Sendi Ini Sudah Usang"
        // Since 34 must block and 33 must not, this build's version code is 33. For null,
        // minVersionCode is written as null and the server is stopped before launch, so the config
        // fetch fails and the app must not block.
        for (min in listOf(34, 33, null)) {
            val server = StubServer.start(configFile =
                File(app.ctx.cacheDir, "config.json").apply { writeText("""{"app": {"minVersionCode": $min}}""") })
            // api_base_url in sendi_settings points the app at this round's server before
            // MainActivity reads it at launch.
            app.ctx.getSharedPreferences("sendi_settings", 0).edit().putString("api_base_url", server.url).commit()
            if (min == null) server.stop() // a server that does not answer
            ActivityScenario.launch(MainActivity::class.java).use {
                if (min == 34) compose.waitUntil(15_000) { compose.sees(blocked) }
                else {
                    compose.waitUntil(15_000) { compose.sees("Masuk dengan Google") }
                    // The negative check needs this wait, or a late config answer could block only
                    // after the assertion and go unseen.
                    Thread.sleep(1_000) // the config answer (or the refused connection)
                    compose.waitForIdle()
                    assertFalse(compose.sees(blocked))
                }
            }
            // The null round's server was stopped before launch already.
            if (min != null) server.stop()
        }
    }
}
