package app.sendi.chat

private class SendInviteAction(
  private val vm: AppViewModel,
  private val entry: ContactEntry,
) : () -> Unit {
  override fun invoke() {
    // Each call sends the invite for the entry's uid again, with no guard against repeats.
    vm.sendInvite(entry.uid)
  }
}
