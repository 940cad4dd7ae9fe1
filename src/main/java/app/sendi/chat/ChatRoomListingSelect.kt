/*
 * Click callback that writes the chosen listing id into the detailListingId state.
 */
package app.sendi.chat

import androidx.compose.runtime.MutableState

internal class ChatRoomListingSelect(
    private val detailListingId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        detailListingId.value = id
    }
}
