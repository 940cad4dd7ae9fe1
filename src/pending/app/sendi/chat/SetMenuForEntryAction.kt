package app.sendi.chat

import androidx.compose.runtime.MutableState

/**
 * menuFor holds the row key of the open menu, and null means none is open.
 */
internal class SetMenuForEntryAction(private val entry: ContactEntry, private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Buka menu untuk baris ini (ditandai dengan kunci barisnya).
        setMenuFor(menuFor, kontakRowKey(entry))
    }
}
