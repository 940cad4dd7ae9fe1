@file:JvmName("MarketplaceScreensKt")

package app.sendi.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun deleteTargetValue(state: MutableState<ListingItem?>): ListingItem? = state.value

private fun setDeleteTarget(state: MutableState<ListingItem?>, item: ListingItem?) { state.value = item }

private fun marketplaceBytesValue(state: MutableState<Long?>): Long? = state.value

private fun setMarketplaceBytes(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun refreshMarketplaceBytes(
    scope: CoroutineScope,
    context: Context,
    marketplaceBytes: MutableState<Long?>,
) {
    // The load runs in a coroutine, so this returns at once and marketplaceBytes changes only when
    // loadMarketplaceBytes writes it.
    scope.launch {
        app.sendi.chat.loadMarketplaceBytes(context, marketplaceBytes)
    }
}

// Deletes the listing, closes the confirmation and tells the user.
private fun deleteListingAndClear(
    vm: AppViewModel,
    listing: ListingItem,
    context: android.content.Context,
    deleteTarget: MutableState<ListingItem?>,
) {
    vm.deleteListing(listing.id)
    setDeleteTarget(deleteTarget, null)
    Toast.makeText(context, "Iklan dihapus.", Toast.LENGTH_SHORT).show()
}

/**
 * combinedClickable is marked experimental in Compose Foundation, so this opt-in is required to
 * call it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MyListingAction(label: String, danger: Boolean = false, onClick: () -> Unit) {
    // RoundedCornerShape(50) takes a percent, so each corner radius is half the height and the
    // action is pill-shaped.
    Box(
        Modifier.glassSubtle(RoundedCornerShape(50))
            .combinedClickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // Actions flagged danger use badgeRose; all others use skyHeaderDark.
        Text(
            label,
            color = if (danger) badgeRose else skyHeaderDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
