package app.sendi.chat

// Terima undangan masuk.
internal class AcceptInviteAction(
    private val vm: AppViewModel,
    private val invite: Invite,
) : () -> Unit {
    /**
     * Keeps the invite so a no-argument click callback can accept it.
     */
    override fun invoke() {
        vm.acceptInvite(invite)
    }
}
