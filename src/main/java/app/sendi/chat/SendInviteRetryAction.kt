package app.sendi.chat

import androidx.compose.runtime.MutableState

internal class SendInviteRetryAction(private val vm: AppViewModel, private val entry: ContactEntry, private val menuFor: MutableState<String?>) : () -> Unit {
    /**
     * A retry is the same sendInvite call as a first invite, with no retry state.
     */
    override fun invoke() {
        // "Kirim ulang undangan": tutup menu lalu kirim undangan lagi.
        setMenuFor(menuFor, null)
        vm.sendInvite(entry.uid)
    }
}
