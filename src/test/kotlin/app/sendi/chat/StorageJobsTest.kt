package app.sendi.chat

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.sendi.chat.ImageCache.MediaCategory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class StorageJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = app.ctx

    private fun stored(category: MediaCategory, name: String, kb: Int) =
        File(ImageCache.categoryDir(ctx, category).apply { mkdirs() }, name).apply { writeBytes(ByteArray(kb * 1024)) }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun storageShowsUsageClearsEachCacheAndKeepsMediaSettings() {
        val chat = stored(MediaCategory.CHAT, "m1.jpg", 4)
        val avatar = stored(MediaCategory.PROFILE, "avatar_u1.jpg", 2)
        val listing = stored(MediaCategory.MARKETPLACE, "listing_l1_full.jpg", 3)
        val cached = File(File(ctx.cacheDir, "imgcache").apply { mkdirs() }, "k1").apply { writeBytes(ByteArray(5 * 1024)) }
        rule.toHome(rule.activity)
        rule.onNodeWithText("Pengaturan").performClick()
        rule.waitForText("Penyimpanan")
        rule.onNodeWithText("Penyimpanan").performClick()
        rule.waitForText("14 KB dipakai")
        rule.waitForText("tersimpan sebagai berkas di HP ini")   // storage_explainer

        tap("Salinan foto profil orang lain")
        rule.waitForToast("Foto profil di HP dibersihkan")
        rule.waitForText("12 KB dipakai")
        tap("Cache gambar sementara")
        rule.waitForText("7 KB dipakai")
        assertFalse(cached.exists())
        assertTrue(chat.exists())          // OTHER clears the image cache only, not every category
        tap("Foto iklan yang pernah dibuka")
        rule.waitForText("4 KB dipakai")
        assertFalse(avatar.exists() || listing.exists())

        tap("Tidak pernah")
        assertEquals(MediaPrefs.AUTO_NEVER, MediaPrefs.autoDownloadMode(ctx))
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(MediaPrefs.showInGallery(ctx))
        rule.waitUntil(5_000) { chat.absolutePath in ShadowMediaScannerConnection.getSavedPaths() }

        tap("Bersihkan semua")
        rule.waitForToast("Semua cache dibersihkan")
        rule.waitForText("0 KB dipakai")
        assertFalse(chat.exists())
    }
}
