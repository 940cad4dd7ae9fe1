package app.sendi.chat

import androidx.compose.runtime.MutableState

// Status menu kontak: kunci baris yang menunya terbuka, dan target dialog simpan/hapus.
internal fun setMenuFor(menuFor: MutableState<String?>, key: String?) { menuFor.value = key }

internal fun setSaveTarget(saveTarget: MutableState<UserProfile?>, profile: UserProfile?) { saveTarget.value = profile }

internal fun setRemoveTarget(removeTarget: MutableState<Pair<ContactEntry, String>?>, target: Pair<ContactEntry, String>?) { removeTarget.value = target }
