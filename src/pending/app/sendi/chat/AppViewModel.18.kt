package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel : ViewModel() {

    internal var appContext: Context? = null

    // My identity public key, for sealed-courier routing. null when unavailable.
    @Volatile internal var myE2ePub: String? = null

    /**
     * Opens a sealed wire body. A body that is not sealed is returned untouched. A sealed body is
     * opened with my private key and the sender's public key, retrying once with a refreshed
     * sender key. An echo of my own send or an unopenable status envelope is acked and dropped;
     * any other unopenable message is stored as a tombstone. Returns null whenever nothing was
     * opened.
     */
    private suspend fun openSealedIfNeeded(env: RestEnvelope): JSONObject? {
        val b = env.body
        if (!E2e.isSealed(b)) return b
        // Without a context or uid, the envelope is left unacked rather than dropped.
        val ctx = appContext ?: return null
        val uid = myUid ?: return null

        val chatKnown = chats.firstOrNull { it.id == env.chatId }
            ?: roomChat?.takeIf { it.id == env.chatId }
        // The sender id inside the body wins; the envelope's id is used only when that is blank.
        val senderId = b.optString("senderId").ifBlank { env.senderId }
        // Never attempt opening an echo of my own sealed send.
        if (senderId == uid) { ackEnvelopeRest(env, chatKnown, senderId); return null }

        val myPub = myE2ePub ?: E2e.publicKeyB64(ctx, uid)
        // The private key is read on the IO dispatcher.
        val myPriv = withContext(Dispatchers.IO) { E2e.myPrivateKey(ctx, uid) }
        var plain: JSONObject? = null
        // A body sealed for another key fingerprint is never opened and falls through to the
        // status or tombstone handling below.
        if (myPriv != null && myPub != null && E2e.sealedFor(b) == E2eCrypto.fingerprintOf(myPub)) {
            // Try the cached sender key first, then a refreshed one.
            val cached = peerE2eKey(senderId)
            if (cached != null) plain = E2e.openWireBody(b, myPriv, cached, myPub)
            if (plain == null) {
                val refreshed = peerE2eKey(senderId, true)
                // Skipped when the refresh returns the same key that already failed.
                if (refreshed != null && refreshed != cached) plain = E2e.openWireBody(b, myPriv, refreshed, myPub)
            }
        }
        if (plain != null) return plain

        // An undecryptable sealed status envelope is recorded as an error, then acked and dropped.
        if (b.optString("kind") == "status") {
            MessageStore.recordError(ctx, "courier-sealed ${env.chatId}",
                IllegalStateException("status envelope could not be opened"))
            ackEnvelopeRest(env, chatKnown, senderId); return null
        }

        // Any other undecrypted message is stored as a "sealedLost" tombstone, never as ciphertext.
        val msgId = b.optString("id")
        // A blank id cannot key a tombstone, so the envelope is acked and dropped.
        if (msgId.isBlank()) { ackEnvelopeRest(env, chatKnown, senderId); return null }
        var tombstone = MessageItem(msgId, senderId, "sealedLost", createdAt = env.createdAt)
        // A message id already tombstoned in CourierState stays marked as deleted.
        if (CourierState.isTombstoned(ctx, msgId)) {
            tombstone = tombstone.copy(deleted = true)
        }
        // Ack only once the tombstone is found in the store; otherwise record an error and
        // leave the envelope unacked.
        MessageStore.upsertAll(ctx, env.chatId, listOf(tombstone), emptySet())
        // The row must exist under this chat. The same id stored under another chat does not
        // count, so the envelope stays unacked.
        if (MessageStore.rowById(ctx, msgId)?.let { it.chatId == env.chatId } == true) {
            ackEnvelopeRest(env, chatKnown, senderId)
        } else {
            MessageStore.recordError(ctx, "courier-sealed ${env.chatId}",
                IllegalStateException("tombstone not in store after upsert: $msgId"))
        }
        return null
    }

}
