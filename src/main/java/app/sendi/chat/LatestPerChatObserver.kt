package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

internal class LatestPerChatObserver(private val ctx: Context) {
    /**
     * Per-chat "latest message" observer: emits the current map once, then
     * re-emits it on every [MessageStore.version] invalidation tick. Never
     * returns on its own.
     */
    suspend fun observe(collector: FlowCollector<Map<String, MessageStore.Row>>) {
        // Emitting first means subscribers get a map without waiting for a version change.
        collector.emit(MessageStore.loadLatestPerChat(ctx))
        // Suspends for as long as version keeps emitting.
        MessageStore.version.collect(LatestPerChatCollector(collector, ctx))
    }
}
