package app.sendi.chat

import androidx.compose.runtime.MutableState

internal class OpenChatMenuAction(
    private val entry: ContactEntry,
    private val menuFor: MutableState<String?>,
    private val vm: AppViewModel,
) : () -> Unit {
    /**
     * Same order as the other menu items: clear menuFor first, then act.
     */
    override fun invoke() {
        // "Buka chat": tutup menu lalu buka chat dengan entri ini.
        setMenuFor(menuFor, null)
        kontakOpenChat(vm, entry.uid)
    }
}
