package app.sendi.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom sheet for one listing, plus the report dialog and the thank-you dialog drawn outside the
 * sheet. The four flags live here so the sheet content and both dialogs share the same state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListingDetailSheet(vm: AppViewModel, listingId: String, onDismiss: () -> Unit, onChatSeller: (String) -> Unit) {
    val myUid = vm.myUid ?: ""
    val context = LocalContext.current
    // Null when listingId is not in vm.listings. The sheet content still receives the null
    // listing.
    val listing = vm.listings.firstOrNull { it.id == listingId }
    val showMenu   = remember { mutableStateOf(false) }
    val showReport = remember { mutableStateOf(false) }
    val showThanks = remember { mutableStateOf(false) }
    val chatSellerTapped = remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        ListingDetailSheetContent(listing, myUid, vm, onChatSeller, showMenu, showReport, chatSellerTapped)
    }

    // The report dialog needs a listing to report. If the flag is set while the listing is
    // missing, nothing is shown.
    if (isReportShown(showReport) && listing != null) {
        val reasons = listOf("Penipuan","Barang terlarang","Spam","Harga tidak wajar","Lainnya")
        // This is remembered inside the if, so it leaves composition when the dialog closes. Each
        // reopening starts again at the first reason.
        val selectedReason = remember { mutableStateOf(reasons[0]) }
        AlertDialog(
            onDismissRequest = { setReportShown(showReport, false) },
            confirmButton    = { TextButton(onClick = {
                submitListingReport(vm, listing, showReport, selectedReason, showThanks, context)
            }) { Text("Laporkan") } },
            dismissButton    = { TextButton(onClick = { setReportShown(showReport, false) }) { Text("Batal") } },
            title = { Text("Laporkan iklan") },
            text = {
                Column {
                    Text("Kenapa iklan ini kamu laporkan?",
                        color = inkSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    reasons.forEach { reason ->
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable { selectedReason.value = reason }
                            .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedReason.value == reason,
                                onClick  = { selectedReason.value = reason },
                                colors   = RadioButtonDefaults.colors(selectedColor = skyHeaderDark))
                            Text(reason, color = inkText, fontSize = 14.sp)
                        }
                    }
                }
            }
        )
    }

    // Does not depend on the listing, so it still shows if the listing disappears after a report.
    if (isThanksShown(showThanks)) {
        AlertDialog(
            onDismissRequest = { setThanksShown(showThanks, false) },
            confirmButton    = { TextButton(onClick = { setThanksShown(showThanks, false) }) { Text("OK") } },
            title = { Text("Terima kasih") },
            text  = { Text("Laporan kamu sudah kami terima.") }
        )
    }
}

private fun isMenuShown(showMenu: MutableState<Boolean>): Boolean = showMenu.value

private fun setMenuShown(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

private fun isReportShown(showReport: MutableState<Boolean>): Boolean = showReport.value

private fun setReportShown(showReport: MutableState<Boolean>, value: Boolean) {
    showReport.value = value
}

private fun isThanksShown(showThanks: MutableState<Boolean>): Boolean = showThanks.value

private fun setThanksShown(showThanks: MutableState<Boolean>, value: Boolean) {
    showThanks.value = value
}

private fun isChatSellerTapped(chatSellerTapped: MutableState<Boolean>): Boolean =
    chatSellerTapped.value

private fun setChatSellerTapped(chatSellerTapped: MutableState<Boolean>, value: Boolean) {
    chatSellerTapped.value = value
}
