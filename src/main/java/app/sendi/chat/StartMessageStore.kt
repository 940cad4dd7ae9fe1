/*
 * Initializes MessageStore, then keeps storeSendingIds and chatPreviews updated from the flows it
 * observes.
 */
package app.sendi.chat

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

suspend fun AppViewModel.startMessageStore(context: Context) {
    MessageStore.init(context)
    // Launched, not awaited, so this returns at once and collection runs until the flow ends or
    // viewModelScope is cancelled.
    viewModelScope.launch {
        MessageStore.observeSendingIds(context).collect { storeSendingIds = it }
    }
    // Latest message per chat, kept as the chat previews.
    viewModelScope.launch {
        MessageStore.observeLatestPerChat(context).collect { chatPreviews = it }
    }
}
