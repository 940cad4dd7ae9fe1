/*
 * Tests the storage settings screen against files the test writes into ImageCache's category
 * folders and the temporary image cache. It checks the usage total, clearing a category or
 * everything, and the auto-download and show-in-gallery preferences. The usage text is read in
 * whole KB, so every file is a multiple of 1024 bytes.
 */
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class StorageJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = app.ctx

    /**
     * Creates the category folder first, then writes a zero-filled file of exactly kb KB.
     */
    private fun stored(category: MediaCategory, name: String, kb: Int) =
        File(ImageCache.categoryDir(ctx, category).apply { mkdirs() }, name).apply { writeBytes(ByteArray(kb * 1024)) }

    private fun openStorage() {
        // No Peer is set up here; toHome reaches Home without the sign-in used by the other tests.
        rule.toHome(rule.activity)
        rule.onNodeWithText("Pengaturan").performClick()
        rule.waitForText("Penyimpanan")
        rule.onNodeWithText("Penyimpanan").performScrollTo().performClick()
    }

    @Test fun usageIsShownAndClearingACategoryFreesIt() {
        val chat = stored(MediaCategory.CHAT, "m1.jpg", 4)
        val avatar = stored(MediaCategory.PROFILE, "avatar_u1.jpg", 2)
        openStorage()
        // 4 KB of chat photos plus 2 KB of profile copies gives 6 KB.
        rule.waitForText("6 KB dipakai")
        rule.onNodeWithText("Salinan foto profil orang lain").performScrollTo().performClick()
        rule.waitForToast("Foto profil di HP dibersihkan")
        rule.waitForText("4 KB dipakai")
        assertFalse(avatar.exists())
        // Only the profile category is emptied, and the total drops to the chat photo's 4 KB.
        assertTrue(chat.exists())
    }

    /** "Lainnya" empties only the unsorted image cache; "Bersihkan semua" frees every category. */
    @Test fun clearingOtherKeepsCategoryPhotosAndClearingAllFreesEverything() {
        val chat = stored(MediaCategory.CHAT, "m1.jpg", 4)
        // A 2 KB file in cacheDir/imgcache, outside every category folder, which "Lainnya" must
        // clear.
        val temp = File(File(ctx.cacheDir, "imgcache").apply { mkdirs() }, "t1").apply { writeBytes(ByteArray(2 * 1024)) }
        openStorage()
        rule.waitForText("6 KB dipakai")
        rule.onNodeWithText("Cache gambar sementara").performScrollTo().performClick()
        rule.waitForToast("Cache gambar dibersihkan")
        rule.waitForText("4 KB dipakai")
        assertFalse(temp.exists())
        rule.onNodeWithText("Semua foto tersimpan di HP ini").performScrollTo().performClick()
        rule.waitForToast("Semua cache dibersihkan")
        rule.waitForText("0 KB dipakai")
        assertFalse(chat.exists())
    }

    /** Auto-download and show-in-gallery are saved; on a phone with external storage the switch puts
     *  stored photos into the media scanner (on) and hides their folder again (off): a .nomedia file
     *  and a rescan, with no MediaStore row deleted (that would delete the photo). */
    @Test fun mediaSettingsAreSavedAndGalleryVisibilityFollowsTheSwitch() {
        // Adds external storage, so category folders are created there and not in app-private
        // storage.
        ShadowEnvironment.addExternalDir("sdcard")
        val chat = stored(MediaCategory.CHAT, "m1.jpg", 4)
        // Checks that the chat file really landed under the external media path.
        assertTrue(chat.path.contains("/SendiApp/Media/"))
        openStorage()
        rule.onNodeWithText("Selalu").performScrollTo().performClick()
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // Turning the switch on hands the stored photo's path to the media scanner.
        rule.waitUntil(5_000) { idleMain(); chat.absolutePath in ShadowMediaScannerConnection.getSavedPaths() }
        assertTrue(MediaPrefs.showInGallery(ctx))
        rule.onNode(isToggleable()).performClick()
        // Turning it off drops a .nomedia file into the photo's folder.
        rule.waitUntil(5_000) { idleMain(); File(chat.parentFile, ".nomedia").exists() }
        assertTrue(chat.exists())
        // The content resolver recorded no deletes, so no MediaStore row was removed to hide the
        // photo.
        assertTrue(shadowOf(ctx.contentResolver).deleteStatements.isEmpty())
        assertFalse(MediaPrefs.showInGallery(ctx))
        assertEquals(MediaPrefs.AUTO_ALWAYS, MediaPrefs.autoDownloadMode(ctx))
    }
}
