package app.sendi.chat

import androidx.compose.runtime.MutableState

internal class SendInviteAction(
    private val vm: AppViewModel,
    private val entry: ContactEntry,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    /**
     * Only the entry's uid reaches the view model.
     */
    override fun invoke() {
        // "Kirim undangan": tutup menu lalu kirim undangan ke entri ini.
        setMenuFor(menuFor, null)
        vm.sendInvite(entry.uid)
    }
}
