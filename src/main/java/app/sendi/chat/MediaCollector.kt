/*
 * Turns each version tick into a fresh reload of one chat's media.
 */
package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

internal class MediaCollector(private val flowCollector: kotlinx.coroutines.flow.FlowCollector<List<MessageItem>>, private val ctx: Context, private val chatId: String) : FlowCollector<Long> {
    /**
     * The tick value itself is ignored; its arrival alone triggers the reload.
     */
    override suspend fun emit(value: Long) {
        flowCollector.emit(MessageStore.loadMedia(ctx, chatId))
    }
}
