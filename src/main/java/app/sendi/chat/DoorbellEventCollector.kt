/*
 * Routes each signal string: ignored before a session starts, "directory" runs a light directory
 * refresh inline, and any other value launches an inbox sync.
 */
package app.sendi.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Kolektor sinyal attach:
 *  - tanpa sesi (`!sessionStarted`) → abaikan.
 *  - "directory" → refreshDirectoryLight().
 *  - lainnya → `viewModelScope.launch { syncInboxNow() }`.
 */
internal class DoorbellEventCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (!viewModel.sessionStarted) return
        if (value == "directory") {
            viewModel.refreshDirectoryLight()
            return
        }
        // Launched, not awaited, so emit returns before the sync finishes.
        viewModel.viewModelScope.launch { viewModel.syncInboxNow() }
    }
}
