package app.sendi.chat

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Penerima pesan data FCM (bel pintu).
 */
class SendiMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Data messages without a "kind" key are dropped, so only our doorbell reaches
        // DoorbellBus.
        val kind = message.data["kind"] ?: return // bukan bel pintu kita
        DoorbellBus.emit(kind)
    }

    override fun onNewToken(token: String) {
        // Simpan token dulu tanpa boleh crash, lalu attach(); registrasi hanya bila sudah login.
        try {
            // Mode 0 is MODE_PRIVATE. The token is stored even without a session, so storedToken
            // can return it later.
            applicationContext.getSharedPreferences("sendi_fcm", 0)
                .edit().putString("fcm_token", token).apply()
        } catch (_: Throwable) {}
        SendiApi.attach(applicationContext)
        if (SendiApi.hasSession) {
            // Failures in registerDevice are swallowed; the stored token remains.
            CoroutineScope(Dispatchers.IO)
                .launch { runCatching { SendiApi.registerDevice(token) } }
        }
    }

    companion object {
        /** Token FCM yang terakhir disimpan, atau null. */
        fun storedToken(ctx: Context): String? =
            runCatching {
                ctx.getSharedPreferences("sendi_fcm", 0).getString("fcm_token", null)
            }.getOrNull()
    }
}
