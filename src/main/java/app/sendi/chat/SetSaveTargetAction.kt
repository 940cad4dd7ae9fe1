/*
 * Closes the contact row menu, then stores this profile as the shared save target.
 */
package app.sendi.chat

import androidx.compose.runtime.MutableState

internal class SetSaveTargetAction(private val profile: UserProfile, private val menuFor: MutableState<String?>, private val saveTarget: MutableState<UserProfile?>) : () -> Unit {
    override fun invoke() {
        setMenuFor(menuFor, null)
        setSaveTarget(saveTarget, profile)
    }
}
