/*
 * Runs SendiApi against a fresh stub server started before each test. It covers restoring a
 * session from shared preferences, refusal of another user's chat, the app document, a payment
 * claim that grants nothing, and a push message passed on to DoorbellBus.
 */
package app.sendi.chat

import app.sendi.stub.StubServer
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SendiApiTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before fun start() {
        server = StubServer.start()
        SendiApi.baseUrl = server.url
    }

    @After fun stop() = server.stop()

    /**
     * Signs the given email in with a stub id token and registers it, leaving SendiApi's session
     * on that user.
     */
    private suspend fun signUp(email: String): String {
        SendiApi.authGoogle(ctx, "stub-id:$email")
        SendiApi.register("Nama", "+6281234567890")
        return SendiApi.uid!!
    }

    @Test fun sessionSurvivesColdStart() = runBlocking {
        val uid = signUp("ana@sendi.test")
        val prefs = ctx.getSharedPreferences("sendi_session", 0)
        // Snapshots the stored session, so it can be written back after clearSession wipes it.
        val kept = prefs.all
        SendiApi.clearSession(ctx)
        assertFalse(SendiApi.hasSession)
        // Writing every value back as a String assumes the session is kept only as strings.
        // Restoring the prefs stands in for a cold start.
        prefs.edit().apply { kept.forEach { (k, v) -> putString(k, v as String) } }.commit()
        // attach rebuilds the session from prefs alone, and the card fetch shows its token is
        // still accepted.
        SendiApi.attach(ctx)
        assertTrue(SendiApi.hasSession)
        assertEquals(uid, SendiApi.uid)
        assertEquals("Nama", UserCardLoader(uid)()!!.getString("displayName"))
    }

    @Test fun foreignChatIsForbidden() = runBlocking {
        val ana = signUp("ana@sendi.test")
        SendiApi.putChat("g1", JSONObject().put("type", "group").put("members", listOf(ana)))
        signUp("budi@sendi.test")
        // Budi is now signed in and is not a member of g1, so the server refuses him with a
        // forbidden error.
        val e = runCatching { SendiApi.getChat("g1") }.exceptionOrNull() as RestException
        assertTrue(e.isForbidden)
        // An unknown chat id returns null instead of throwing.
        assertNull(SendiApi.getChat("nope"))
    }

    @Test fun appDocCarriesMinVersion() = runBlocking {
        assertEquals(1, fetchAppDoc().getInt("minVersionCode"))
    }

    @Test fun payClaimIsSentButGrantsNothing() = runBlocking {
        val uid = signUp("ana@sendi.test")
        // Starts non-null, so the null checked below proves the callback was called with null.
        var result: String? = "belum"
        submitPayClaim("premium") { result = it }
        assertNull(result)
        assertFalse(SendiApi.markers(uid)!!.getJSONObject("premium").getBoolean("active"))
    }

    @Test fun doorbellMessageReachesBus() = runBlocking {
        // UNDISPATCHED starts collecting at once, so the event sent by the service below is not
        // missed.
        val next = async(start = CoroutineStart.UNDISPATCHED) { DoorbellBus.events.first() }
        Robolectric.setupService(SendiMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("kind" to "envelope")))
        assertEquals("envelope", next.await())
    }
}
