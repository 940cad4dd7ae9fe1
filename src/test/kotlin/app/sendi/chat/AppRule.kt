package app.sendi.chat

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import kotlinx.coroutines.runBlocking
import app.sendi.stub.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stub chat server, points the app at it and runs androidx.startup (Robolectric installs
 * no manifest provider) before MainActivity is launched by the compose rule that follows it.
 */
class AppRule(private val email: String = "ana@sendi.test") : ExternalResource() {
    lateinit var server: StubServer
    val ctx get() = RuntimeEnvironment.getApplication()

    override fun before() {
        // Each test is a fresh install: the message store's open database and the stores' cached
        // files go with the last one.
        MessageStore.helper?.close()
        MessageStore.helper = null
        runBlocking { StatusStore.clearAll(ctx); CourierState.clearAll(ctx); ListingStore.clearAll(ctx) }
        server = StubServer.start()
        ctx.getSharedPreferences("sendi_settings", 0).edit()
            .putString("api_base_url", server.url).putString("drive_base_url", server.url).commit()
        SendiApi.baseUrl = server.url
        ctx.getSharedPreferences("stub_google", 0).edit().putString("email", email).commit()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.sendi.chat.androidx-startup")
    }

    override fun after() = server.stop()
}

/** Waits until [text] shows (network calls run on real threads against the stub server). */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil("\"$text\" shows", timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Login → the sign-in stand-in's intent handed back as the activity result (the user picked the account). */
fun AndroidComposeTestRule<*, *>.signInWithGoogle(activity: Activity) {
    onNodeWithText("Masuk dengan Google").performClick()
    waitForIdle()
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, started.intent)
}

/** Runs the main looper's due work (coroutines coming back from IO): rule.waitUntil runs it only
 *  while its condition reads the screen's nodes. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
