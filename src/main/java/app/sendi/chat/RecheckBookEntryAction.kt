/*
 * Closes the contact row menu, then asks the view model to recheck this book entry.
 */
package app.sendi.chat

import androidx.compose.runtime.MutableState

internal class RecheckBookEntryAction(
    private val vm: AppViewModel,
    private val entry: ContactEntry,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setMenuFor(menuFor, null)
        vm.recheckBookEntry(entry)
    }
}
