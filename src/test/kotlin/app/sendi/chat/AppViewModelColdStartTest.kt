/*
 * Checks how AppViewModel's cold start settles against a stub server. When a session was made
 * through the stub's Google sign-in and registration, it reaches READY with the user's profile;
 * when the session was cleared, it lands in SIGNED_OUT.
 */
package app.sendi.chat

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.sendi.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelColdStartTest {
    private lateinit var server: StubServer
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun start() {
        server = StubServer.start()
        SendiApi.attach(ctx)
        SendiApi.baseUrl = server.url
    }

    @After fun stop() = server.stop()

    private fun coldStart(): AppViewModel {
        val vm = AppViewModel()
        vm.attachContext(ctx)
        vm.beginColdStart(false)
        // Polls for up to 10 s, idling the main looper on each pass so coroutines resuming on the
        // main thread can run; past the deadline the model comes back still LOADING, and the
        // assertion fails on the phase instead of hanging.
        val until = System.currentTimeMillis() + 10_000
        while (vm.phase == AuthPhase.LOADING && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return vm
    }

    @Test fun storedSessionReachesReadyWithTheUsersCard() {
        runBlocking {
            SendiApi.authGoogle(ctx, "stub-id:ana@sendi.test")
            SendiApi.register("Ana", "+6281234567890")
        }
        val vm = coldStart()
        assertEquals(AuthPhase.READY, vm.phase)
        assertEquals(SendiApi.uid, vm.myProfile?.uid)
        assertEquals("Ana", vm.myProfile?.displayName)
    }

    @Test fun noStoredSessionIsSignedOut() {
        SendiApi.clearSession(ctx)
        assertEquals(AuthPhase.SIGNED_OUT, coldStart().phase)
    }
}
