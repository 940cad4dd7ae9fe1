/*
 * Delegates legacy outbox draining to MessageStore with myUid, null becoming empty.
 */
package app.sendi.chat

import android.content.Context

suspend fun AppViewModel.drainLegacyOutbox(context: Context) {
    MessageStore.drainLegacyOutbox(context, myUid.orEmpty())
}
