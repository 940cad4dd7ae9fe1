package app.sendi.chat

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

/**
 * Body of [MessageStore.observeWindow]: emits the initial load, then re-loads
 * on every [MessageStore.version] tick.
 */
internal class WindowObserver(
    private val ctx: Context,
    private val chatId: String,
    private val limit: Int,
) {
    suspend fun invoke(collector: FlowCollector<List<MessageStore.Row>>) {
        // The initial load comes first, so the first list arrives before any version tick.
        collector.emit(MessageStore.loadWindow(ctx, chatId, limit))
        MessageStore.version.collect(WindowCollector(collector, ctx, chatId, limit))
    }
}
