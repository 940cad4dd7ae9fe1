/*
 * Checks the backup password lock without any UI: setting it, verifying passwords, and sealing and
 * opening a file with the key the lock returns. That key and the stored salt encrypt a 100
 * 000-byte file, which must open only with the right password and come back byte for byte.
 */
package app.sendi.chat

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupLockTest {
    @Test
    fun wrongPasswordRefusedRightOneAccepted() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The returned key is later used with the stored salt, so encryptFile gets the same key
        // and salt a locked backup would use.
        val key = ChangeBackupLockAction(ctx, "rahasia123").execute()
        assertTrue(BackupPrefs.lockEnabled(ctx))
        assertFalse(VerifyCurrentPasswordAction(ctx, "salah123").execute())
        assertTrue(VerifyCurrentPasswordAction(ctx, "rahasia123").execute())

        // A locked archive opens with the right password only.
        val plain = File(ctx.cacheDir, "backup.zip").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        val sealed = File(ctx.cacheDir, "backup.bin")
        BackupCrypto.encryptFile(key, BackupCrypto.unb64(BackupPrefs.lockSaltB64(ctx))!!, plain, sealed)
        val out = File(ctx.cacheDir, "out.zip")
        assertFalse(BackupCrypto.decryptFile("salah123", sealed, out))
        assertTrue(BackupCrypto.decryptFile("rahasia123", sealed, out))
        assertArrayEquals(plain.readBytes(), out.readBytes())
    }
}
