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

/** The contact row whose menu is open ([kontakRowKey]); null closes it. */
internal fun setMenuFor(menuFor: MutableState<String?>, key: String?) {
    menuFor.value = key
}

internal fun setRemoveTarget(removeTarget: MutableState<Pair<ContactEntry, String>?>, target: Pair<ContactEntry, String>?) {
    removeTarget.value = target
}

internal fun setSaveTarget(saveTarget: MutableState<UserProfile?>, profile: UserProfile?) {
    saveTarget.value = profile
}
