/*
 * Closes the contact row menu, then stores this entry paired with its display name as the shared
 * removal target.
 */
package app.sendi.chat

import androidx.compose.runtime.MutableState

internal class SetRemoveTargetAction(private val entry: ContactEntry, private val displayName: String, private val menuFor: MutableState<String?>, private val removeTarget: MutableState<Pair<ContactEntry, String>?>) : () -> Unit {
    override fun invoke() {
        setMenuFor(menuFor, null)
        setRemoveTarget(removeTarget, Pair(entry, displayName))
    }
}
