/*
 * Re-runs loadSendingIds on every incoming tick and emits the whole set, ignoring the tick's
 * value.
 */
package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

internal class SendingIdsCollector(private val flowCollector: kotlinx.coroutines.flow.FlowCollector<Set<String>>, private val ctx: Context) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        flowCollector.emit(MessageStore.loadSendingIds(ctx))
    }
}
