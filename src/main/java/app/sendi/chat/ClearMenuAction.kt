/*
 * Closes the open contact row menu by clearing the shared key.
 */
package app.sendi.chat

import androidx.compose.runtime.MutableState

internal class ClearMenuAction(private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        setMenuFor(menuFor, null)
    }
}
