package app.sendi.chat

import androidx.compose.runtime.MutableState

/* Status UI menu kontak: baris yang menunya terbuka, target simpan/hapus, dan buka chat. */

internal fun setMenuFor(menuFor: MutableState<String?>, key: String?) {
    menuFor.value = key
}

internal fun setRemoveTarget(removeTarget: MutableState<Pair<ContactEntry, String>?>, target: Pair<ContactEntry, String>?) {
    removeTarget.value = target
}

internal fun setSaveTarget(saveTarget: MutableState<UserProfile?>, profile: UserProfile?) {
    saveTarget.value = profile
}

// Kunci baris: per uid, atau per PIN (huruf besar) bila uid belum ada.
internal fun rowKey(entry: ContactEntry): String =
    if (entry.uid.isNotBlank()) "u:${entry.uid}" else "p:${entry.pin.uppercase()}"

// Buka DM dengan uid lalu tampilkan ruang chatnya.
internal fun openChat(vm: AppViewModel, uid: String) {
    vm.openDm(uid) { chatId -> vm.push(Screen.ChatRoom(chatId)) }
}
