/*
 * Invoking it calls vm.push with a CreateListing screen for listing.id.
 */
package app.sendi.chat

internal class OpenCreateListingAction(
    private val vm: AppViewModel,
    private val listing: ListingItem,
) : () -> Unit {
    override fun invoke() = vm.push(Screen.CreateListing(listing.id))
}
