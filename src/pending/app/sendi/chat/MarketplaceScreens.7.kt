package app.sendi.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun listingDetailSheetToggleFavorite(vm: AppViewModel, listing: ListingItem) {
    vm.toggleFavorite(listing.id)
}

private fun listingDetailSheetChatSeller(
    vm: AppViewModel,
    listing: ListingItem,
    chatSellerTapped: androidx.compose.runtime.MutableState<Boolean>,
    onChatSeller: (String) -> Unit,
) {
    // The flag is set before the chat request starts, so it is true even if the callback never
    // runs.
    chatSellerTapped.value = true
    vm.chatSeller(listing) { chatId -> onChatSeller(chatId) }
}

private fun listingDetailSheetSelectedReason(selectedReason: MutableState<String>): String = selectedReason.value

private fun setListingDetailSheetSelectedReason(
    selectedReason: MutableState<String>,
    value: String,
) {
    selectedReason.value = value
}

private fun listingDetailSheetSelectReasonA(
    reason: String,
    selectedReason: MutableState<String>,
) {
    setListingDetailSheetSelectedReason(selectedReason, reason)
}

private fun listingDetailSheetSelectReasonB(
    reason: String,
    selectedReason: MutableState<String>,
) {
    setListingDetailSheetSelectedReason(selectedReason, reason)
}

private fun listingDetailSheetSendReport(
    vm: AppViewModel,
    listing: ListingItem,
    showReport: MutableState<Boolean>,
    selectedReason: MutableState<String>,
    showThanks: MutableState<Boolean>,
    context: Context,
) {
    // The dialog closes before the request is sent, so it stays closed whether the report succeeds
    // or fails. On failure only a toast appears, and the chosen reason is kept in selectedReason.
    showReport.value = false
    vm.reportListing(
        listingId = listing.id,
        reason = listingDetailSheetSelectedReason(selectedReason),
        onSuccess = { showThanks.value = true },
        onError = {
            Toast.makeText(
                context,
                "Laporan gagal terkirim. Periksa koneksi lalu coba lagi.",
                Toast.LENGTH_LONG,
            ).show()
        },
    )
}

@Composable
private fun DetailChip(label: String) {
    Box(
        modifier = Modifier
            .glassSubtle(RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            label,
            color = skyHeaderDark,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
