package app.sendi.chat

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

/**
 * Body of [MessageStore.observeSendingIds]: emits the initially loaded set
 * of sending msgIds, then subscribes to [MessageStore.version] and hands
 * every tick to the collector.
 */
internal class SendingIdsObserver(private val ctx: Context) {
    suspend fun invoke(collector: FlowCollector<Set<String>>) {
        // Emitted before subscribing, so a collector gets the current set before any version tick.
        collector.emit(MessageStore.loadSendingIds(ctx))
        MessageStore.version.collect(SendingIdsCollector(collector, ctx))
    }
}
