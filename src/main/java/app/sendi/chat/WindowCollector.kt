/*
 * Reloads the chat's message window on each version tick and passes the fresh list to the wrapped
 * collector.
 */
package app.sendi.chat

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

internal class WindowCollector(
    private val collector: FlowCollector<List<MessageStore.Row>>,
    private val ctx: Context,
    private val chatId: String,
    private val limit: Int,
) : FlowCollector<Long> {
    /**
     * The tick's value is ignored; each tick just triggers a full reload.
     */
    override suspend fun emit(value: Long) {
        collector.emit(MessageStore.loadWindow(ctx, chatId, limit))
    }
}
