package app.sendi.chat

import android.util.Base64

/** Photos are stored and sent as base64 JPEG; opening an envelope decodes it. */
object PhotoCrypto {
    fun open(b64: String): ByteArray? =
        runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()?.takeIf { it.isNotEmpty() }
}
