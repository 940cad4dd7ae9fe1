package app.sendi.chat

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

// Process-wide bus for doorbell events. emit() never suspends; an event is
// dropped if the buffer is full.
object DoorbellBus {
    /**
     * No replay: events emitted while nobody collects are lost, not queued.
     */
    private val flow = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: SharedFlow<String> = flow
    fun emit(kind: String) { flow.tryEmit(kind) }
}
