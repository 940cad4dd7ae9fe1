package app.sendi.chat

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
