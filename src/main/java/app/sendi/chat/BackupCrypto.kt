package app.sendi.chat

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.DataInputStream
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Backup lock: the password gives a key through PBKDF2 with a random salt. BackupPrefs keeps the
 * salt, a verifier of the key, and the key wrapped by an Android Keystore key (when the device
 * has one) so scheduled backups can run without the password.
 * An encrypted backup file is salt(16) + iv(16) + AES-CTR data + HMAC-SHA256 of all before it,
 * so a restore on another device needs only the password.
 */
object BackupCrypto {
    private const val ITERATIONS = 100_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 16
    private const val MAC_BYTES = 32
    private const val KEYSTORE_ALIAS = "backup_lock_wrap"

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun unb64(s: String?): ByteArray? = s?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }

    private fun derive(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded

    private fun hmac(key: ByteArray) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }

    private fun tag(key: ByteArray, label: String): ByteArray = hmac(key).doFinal(label.toByteArray())

    /** Sets the lock for [password] and returns its key. */
    fun installLock(ctx: Context, password: String): ByteArray {
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val key = derive(password, salt)
        BackupPrefs.saveLock(ctx, b64(salt), b64(tag(key, "verify")), wrap(key)?.let { b64(it) })
        return key
    }

    fun removeLock(ctx: Context) = BackupPrefs.clearLock(ctx)

    /** The key of [password] under the stored salt; null when no lock is set. */
    fun keyForPassword(ctx: Context, password: String): ByteArray? =
        unb64(BackupPrefs.lockSaltB64(ctx))?.let { derive(password, it) }

    fun verifyPassword(ctx: Context, password: String): Boolean {
        val verifier = unb64(BackupPrefs.lockVerifierB64(ctx)) ?: return false
        val key = keyForPassword(ctx, password) ?: return false
        return MessageDigest.isEqual(verifier, tag(key, "verify"))
    }

    /** The key kept on this device for backups without the password, or null. */
    fun storedKey(ctx: Context): ByteArray? = unb64(BackupPrefs.lockWrappedKeyB64(ctx))?.let { wrapped ->
        runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deviceKey(), GCMParameterSpec(128, wrapped, 0, 12))
            cipher.doFinal(wrapped, 12, wrapped.size - 12)
        }.getOrNull()
    }

    private fun wrap(key: ByteArray): ByteArray? = runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deviceKey())
        cipher.iv + cipher.doFinal(key)
    }.getOrNull()

    private fun deviceKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEYSTORE_ALIAS, null) as SecretKey?)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }.generateKey()
    }

    fun encryptFile(key: ByteArray, salt: ByteArray, src: File, dest: File) {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val mac = hmac(tag(key, "mac"))
        dest.outputStream().buffered().use { out ->
            val head = salt + iv
            out.write(head)
            mac.update(head)
            src.inputStream().buffered().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    val data = cipher.update(buf, 0, n)
                    mac.update(data)
                    out.write(data)
                }
            }
            out.write(mac.doFinal())
        }
    }

    /** Decrypts a file written by [encryptFile]; false (and no [dest]) for a wrong password. */
    fun decryptFile(password: String, src: File, dest: File): Boolean {
        var left = src.length() - SALT_BYTES - IV_BYTES - MAC_BYTES
        if (left < 0) return false
        DataInputStream(src.inputStream().buffered()).use { input ->
            val head = ByteArray(SALT_BYTES + IV_BYTES).also { input.readFully(it) }
            val key = derive(password, head.copyOfRange(0, SALT_BYTES))
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(head, SALT_BYTES, IV_BYTES))
            val mac = hmac(tag(key, "mac")).apply { update(head) }
            dest.outputStream().buffered().use { out ->
                val buf = ByteArray(64 * 1024)
                while (left > 0) {
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    left -= n
                    mac.update(buf, 0, n)
                    out.write(cipher.update(buf, 0, n))
                }
            }
            val expected = ByteArray(MAC_BYTES).also { input.readFully(it) }
            if (MessageDigest.isEqual(expected, mac.doFinal())) return true
        }
        dest.delete()
        return false
    }

    fun sha256FileHex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
