package app.sendi.chat

internal class ToggleListingSoldAction(private val vm: AppViewModel, private val l: ListingItem) : () -> Unit {
    /**
     * Any status other than "sold", including unknown ones, becomes "sold".
     */
    override fun invoke() = vm.setListingStatus(l.id, if (l.status == "sold") "active" else "sold")
}
