/*
 * Stores the captured listing in deleteTarget when invoked, recomposing readers of that state.
 */
package app.sendi.chat

import androidx.compose.runtime.MutableState

internal class SetDeleteTargetAction(private val listing: ListingItem, private val deleteTarget: MutableState<ListingItem?>) : () -> Unit {
    override fun invoke() { deleteTarget.value = listing }
}
