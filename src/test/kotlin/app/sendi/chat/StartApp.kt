package app.sendi.chat

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the program (not part of the test run): the stub chat server, then MainActivity under
 * Robolectric; prints what its first screen shows and writes it to target/start-screen.txt.
 * `mvn -q test -Dtest=StartApp`
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForText("Masuk dengan Google")
        val screen = rule.onRoot().printToString()
        File("target/start-screen.txt").writeText(screen)
        println(screen)
    }
}
