package app.sendi.chat

import java.security.MessageDigest

object E2eCrypto {
    /** Short hex fingerprint of a base64 public key (first 16 bytes of its SHA-256). */
    fun fingerprintOf(publicKeyB64: String): String =
        MessageDigest.getInstance("SHA-256").digest(publicKeyB64.toByteArray(Charsets.UTF_8))
            .take(16).joinToString("") { "%02x".format(it) }
}
