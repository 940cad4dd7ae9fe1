package app.sendi.chat

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.sendi.chat.ImageCache.MediaCategory
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = app.ctx

    private fun stored(category: MediaCategory, name: String, kb: Int) =
        File(ImageCache.categoryDir(ctx, category).apply { mkdirs() }, name).apply { writeBytes(ByteArray(kb * 1024)) }

    @Test fun usageIsShownAndClearingACategoryFreesIt() {
        val chat = stored(MediaCategory.CHAT, "m1.jpg", 4)
        val avatar = stored(MediaCategory.PROFILE, "avatar_u1.jpg", 2)
        rule.toHome(rule.activity)
        rule.onNodeWithText("Pengaturan").performClick()
        rule.waitForText("Penyimpanan")
        rule.onNodeWithText("Penyimpanan").performScrollTo().performClick()
        rule.waitForText("6 KB dipakai")
        rule.onNodeWithText("Salinan foto profil orang lain").performScrollTo().performClick()
        rule.waitForToast("Foto profil di HP dibersihkan")
        rule.waitForText("4 KB dipakai")
        assertFalse(avatar.exists())
        assertTrue(chat.exists())
    }
}
