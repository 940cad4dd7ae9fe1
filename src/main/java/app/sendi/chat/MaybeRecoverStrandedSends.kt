package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun AppViewModel.maybeRecoverStrandedSends(ctx: Context, uid: String) {
    // Outgoing messages stuck for over two minutes are handed back to the send queue,
    // with a per-message backoff and at most five attempts.
    val staleSendingBefore = System.currentTimeMillis() - 120_000
    val stranded =
        MessageStore.loadStrandedOutgoing(ctx, uid, staleSendingBefore)

    // At most 20 messages per pass, 300 ms apart.
    for (row in stranded.take(20)) {
        val id = row.item.id
        val attempts = sendRetryAttempts[id] ?: 0
        if (attempts >= 5) continue
        // Waits since the previous try: the third retry comes 2 minutes after the second.
        val backoffMs = when (attempts) {
            0 -> 0L
            1 -> 30_000L
            2 -> 120_000L
            3 -> 600_000L
            else -> 1_800_000L
        }
        val lastAt = sendRetryLastAt[id] ?: 0L
        if (System.currentTimeMillis() - lastAt < backoffMs) continue
        // Counted before retrying, so a retry that throws still uses up an attempt.
        sendRetryAttempts[id] = attempts + 1
        sendRetryLastAt[id] = System.currentTimeMillis()
        if (row.sendState == MessageStore.SEND_SENDING) {
            MessageStore.setSendState(ctx, row.chatId, id, MessageStore.SEND_FAILED)
        }
        retryPendingSend(id, true)
        delay(300)
    }
}
