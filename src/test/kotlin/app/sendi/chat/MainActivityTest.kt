/*
 * Walks MainActivity from the Google login through the onboarding form to home, then opens each
 * settings entry in turn. A separate test checks that recreating the activity leaves the process
 * lifecycle's observer count unchanged. Each step waits on visible text or content descriptions
 * before acting, since screens appear asynchronously.
 */
package app.sendi.chat

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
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
        // The stub Google login comes first; onboarding follows for a new profile.
        rule.signInWithGoogle(rule.activity)
        rule.waitForText("Kenalan Dulu")
        rule.onNodeWithText("Username").performTextInput("Ana")
        rule.onNodeWithText("Nomor HP").performTextInput("081234567890")
        // Saving the onboarding form leads home, which the Pengaturan entry confirms.
        rule.onNodeWithText("Simpan & Mulai").performClick()
        rule.waitForText("Pengaturan")
        rule.onNodeWithText("Pengaturan").performClick()
        // Each settings entry opens its own screen (its header title differs from the list's
        // subtitle) and the header's back returns to the list.
        mapOf(
            "Privasi" to "Siapa yang bisa melihat info kamu", "Tampilan" to "Tampilan",
            "Penyimpanan" to "Penyimpanan", "Pencadangan" to "Pencadangan", "Arsip" to "Tidak ada obrolan diarsipkan",
            "Terblokir" to "Tidak ada akun diblokir", "Edit Profil" to "Edit Profil", "Premium" to "Premium",
        ).forEach { (entry, shown) ->
            rule.onNodeWithText(entry).performScrollTo().performClick()
            rule.waitForText(shown)
            rule.onNodeWithContentDescription("Kembali").performClick()
            // Waiting until no Kembali node remains makes sure the entry's screen has closed
            // before the next entry is scrolled to and tapped.
            rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Kembali").fetchSemanticsNodes().isEmpty() }
        }
    }

    /** A recreated activity (a rotation) leaves no observer of the old one on the process lifecycle. */
    @Test fun recreatedActivityLeavesNoPresenceObserverBehind() {
        rule.waitForText("Masuk dengan Google")
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Counted once the first activity is up, so its observer is part of the baseline.
        val observers = process.observerCount
        // recreate destroys and rebuilds the activity; equal counts afterwards mean the old
        // instance removed its observer.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Masuk dengan Google")
        assertEquals(observers, process.observerCount)
    }
}
