package app.sendi.chat

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * End-to-end identity: one EC P-256 key pair per uid in the app's private prefs (the public key
 * travels on the user card as `e2eKey`), and sealing of a wire body for one recipient: ECDH of
 * the sender's private key and the recipient's public key, its SHA-256 as an AES-GCM key.
 * A sealed body keeps only id, kind and senderId readable; `for` names the recipient's key.
 */
object E2e {
    private const val PREFS = "e2e_identity"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)

    /** Public key of [uid]; the key pair is made and stored on first use. */
    @Synchronized
    fun ensureIdentity(ctx: Context, uid: String): String {
        publicKeyB64(ctx, uid)?.let { return it }
        val pair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pub = b64(pair.public.encoded)
        prefs(ctx).edit().putString("priv_$uid", b64(pair.private.encoded)).putString("pub_$uid", pub).commit()
        return pub
    }

    fun publicKeyB64(ctx: Context, uid: String): String? = prefs(ctx).getString("pub_$uid", null)

    /** The stored private key of [uid], or null when it has none. */
    fun myPrivateKey(ctx: Context, uid: String): PrivateKey? = prefs(ctx).getString("priv_$uid", null)
        ?.let { KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64(it))) }

    /** The private key of [uid], made first when missing. */
    fun privateKey(ctx: Context, uid: String): PrivateKey {
        ensureIdentity(ctx, uid)
        return checkNotNull(myPrivateKey(ctx, uid))
    }

    /** Every stored identity as {uid: {priv, pub}}, or null when there is none. */
    fun exportIdentityJson(ctx: Context): String? {
        val all = JSONObject()
        for (key in prefs(ctx).all.keys) if (key.startsWith("priv_")) {
            val uid = key.removePrefix("priv_")
            all.put(uid, JSONObject().put("priv", prefs(ctx).getString(key, null)).put("pub", publicKeyB64(ctx, uid)))
        }
        return if (all.length() == 0) null else all.toString()
    }

    /** Stores the identity of [uid] from an exported JSON; false when it holds none. */
    fun importIdentity(ctx: Context, uid: String, json: String): Boolean {
        val identity = runCatching { JSONObject(json).getJSONObject(uid) }.getOrNull() ?: return false
        val priv = identity.optString("priv")
        val pub = identity.optString("pub")
        if (priv.isBlank() || pub.isBlank()) return false
        return prefs(ctx).edit().putString("priv_$uid", priv).putString("pub_$uid", pub).commit()
    }

    fun clearAll(ctx: Context) {
        prefs(ctx).edit().clear().commit()
    }

    fun isSealed(body: JSONObject): Boolean = body.has("sealed")

    /** Fingerprint of the public key the body was sealed for. */
    fun sealedFor(body: JSONObject): String? = body.optString("for").ifBlank { null }

    /** Seals [body] for the holder of [peerPubB64]; null when the key is unusable. */
    fun sealWireBody(body: JSONObject, myPriv: PrivateKey, peerPubB64: String, myUid: String): JSONObject? =
        runCatching {
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, sharedKey(myPriv, peerPubB64), GCMParameterSpec(128, iv))
            val wire = JSONObject()
            for (k in listOf("id", "kind")) if (body.has(k)) wire.put(k, body.get(k))
            wire.put("senderId", myUid)
                .put("for", E2eCrypto.fingerprintOf(peerPubB64))
                .put("sealed", b64(iv + cipher.doFinal(body.toString().toByteArray(Charsets.UTF_8))))
        }.getOrNull()

    /** Opens a body sealed for [myPubB64] by the holder of [peerPubB64]; null when it can't. */
    fun openWireBody(wire: JSONObject, myPriv: PrivateKey, peerPubB64: String, myPubB64: String): JSONObject? =
        runCatching {
            if (sealedFor(wire) != E2eCrypto.fingerprintOf(myPubB64)) return null
            val data = unb64(wire.getString("sealed"))
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, sharedKey(myPriv, peerPubB64), GCMParameterSpec(128, data, 0, 12))
            JSONObject(String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8))
        }.getOrNull()

    private fun sharedKey(priv: PrivateKey, peerPubB64: String): SecretKeySpec {
        val peer = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(peerPubB64)))
        val agreement = KeyAgreement.getInstance("ECDH").apply { init(priv); doPhase(peer, true) }
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
    }
}
