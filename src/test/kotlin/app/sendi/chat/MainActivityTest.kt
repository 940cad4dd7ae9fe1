package app.sendi.chat

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun signInOnboardingThenHomeAndSettings() {
        rule.waitForText("Masuk dengan Google")
        rule.signInWithGoogle(rule.activity)
        rule.waitForText("Kenalan Dulu")
        rule.onNodeWithText("Username").performTextInput("Ana")
        rule.onNodeWithText("Nomor HP").performTextInput("081234567890")
        rule.onNodeWithText("Simpan & Mulai").performClick()
        rule.waitForText("Pengaturan")
    }
}
