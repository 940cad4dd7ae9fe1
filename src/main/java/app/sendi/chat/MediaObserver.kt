package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

/**
 * Media messages in [chatId]: emits [MessageStore.loadMedia]'s result once,
 * then again on every [MessageStore.version] invalidation tick. Never
 * returns on its own.
 */
internal class MediaObserver(private val ctx: Context, private val chatId: String) {
    suspend fun observe(collector: FlowCollector<List<MessageItem>>) {
        // Emitting first delivers the list before any version change arrives.
        collector.emit(MessageStore.loadMedia(ctx, chatId))
        // Suspends for as long as version keeps emitting.
        MessageStore.version.collect(MediaCollector(collector, ctx, chatId))
    }
}
