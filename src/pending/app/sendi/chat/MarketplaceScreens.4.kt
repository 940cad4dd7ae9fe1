package app.sendi.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card for one marketplace listing. The whole card is the tap target, and the "Iklanmu" tag
 * appears only when isMine is true.
 */
@Composable
private fun ListingCard(listing: ListingItem, isMine: Boolean, onClick: () -> Unit) {
    // The glass background and click handling come before padding, so both cover the full card
    // including its 8.dp inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(20.dp))
            .combinedClickable(onClick = { onClick() })
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Show the thumbnail when present, otherwise the full image.
        ListingPhoto(
            b64 = listing.thumbB64 ?: listing.imgB64,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.15f)
                .clip(RoundedCornerShape(14.dp)),
            maxDim = 512,
            mediaKey = "listing_${listing.id}_${if (listing.thumbB64 != null) "thumb" else "full"}",
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        Text(
            text = formatPrice(listing.price),
            color = skyHeaderDark,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // The fixed height keeps every card the same size, so a one-line title still reserves the
        // space of two.
        Text(
            text = listing.title,
            color = inkText,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.height(32.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the location text beside it carries the
            // meaning.
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = inkMuted,
            )
            androidx.compose.foundation.layout.Spacer(Modifier.width(2.dp))
            // An empty or whitespace-only location shows "Indonesia" instead.
            Text(
                text = listing.locationLabel.ifBlank { "Indonesia" },
                color = inkMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The spacer sits inside the condition, so there is no trailing gap when the tag is
            // absent.
            if (isMine) {
                androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
                Text(
                    text = "• Iklanmu",
                    color = skyHeaderDark,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
