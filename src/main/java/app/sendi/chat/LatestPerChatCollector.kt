package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-queries [MessageStore.loadLatestPerChat] on every [MessageStore.version]
 * tick and forwards the whole map, rather than patching the previous map
 * in place.
 */
internal class LatestPerChatCollector(private val flowCollector: kotlinx.coroutines.flow.FlowCollector<Map<String, MessageStore.Row>>, private val ctx: Context) : FlowCollector<Long> {
    /**
     * The tick value is ignored; each tick triggers a full reload of the map.
     */
    override suspend fun emit(value: Long) {
        flowCollector.emit(MessageStore.loadLatestPerChat(ctx))
    }
}
