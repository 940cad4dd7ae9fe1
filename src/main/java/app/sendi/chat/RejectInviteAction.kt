package app.sendi.chat

suspend fun AppViewModel.rejectInviteAction(invite: Invite) {
    try {
        SendiApi.decideInvite(invite.pairId, false)
        // Invites are refreshed only after the decision succeeds; any failure shows the retry
        // message.
        refreshInvitesRelsNow()
        notifyUser("Undangan ditolak.")
    } catch (_: Throwable) { notifyUser("Gagal menolak undangan. Periksa koneksi lalu coba lagi.") }
}

// Tolak undangan masuk.
internal class RejectInviteAction(
    private val vm: AppViewModel,
    private val invite: Invite,
) : () -> Unit {
    /**
     * Keeps the invite so a no-argument click callback can decline it.
     */
    override fun invoke() {
        vm.rejectInvite(invite)
    }
}
