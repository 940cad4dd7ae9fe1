/*
 * Flips the status: "sold" becomes "active", and any other status, including "active", becomes
 * "sold".
 */
package app.sendi.chat

internal class ToggleListingSoldAction(private val vm: AppViewModel, private val listing: ListingItem) : () -> Unit {
    override fun invoke() = vm.setListingStatus(listing.id, if (listing.status == "sold") "active" else "sold")
}
