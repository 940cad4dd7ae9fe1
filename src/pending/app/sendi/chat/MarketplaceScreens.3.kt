package app.sendi.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

// Content of the region picker list: an "all locations" entry that clears the selection,
// followed by one entry per matching region.
@OptIn(ExperimentalFoundationApi::class)
private fun regionPickerListContent(
    results: List<Region>,
    onSelect: (Region?) -> Unit,
    lazyColumnScope: LazyListScope
) {
    // This entry comes before the regions and is always shown, even when results is empty, so the
    // selection can be cleared at any time.
    lazyColumnScope.item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = { onSelect(null) })
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = skyHeaderDark
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Semua lokasi",
                fontSize = 14.sp,
                color = inkText,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // Compose requires item keys to be unique, so each fullLabel in results must be distinct; a
    // repeated label throws at layout time.
    lazyColumnScope.items(results, key = { it.fullLabel }) { region ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = { onSelect(region) })
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = region.fullLabel,
                fontSize = 14.sp,
                color = inkText
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MarketplacePill(label: String, active: Boolean, onClick: () -> Unit) {
    // The Int overload is a percentage, so 50 rounds both ends fully at any pill height.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .then(
                if (active) accentPill(Modifier, shape) else glassSubtle(Modifier, shape)
            )
            .combinedClickable(onClick = { onClick() })
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
            color = if (active) Color.White else inkSecondary
        )
    }
}
