package app.sendi.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// ═══════════════════════════════════════════════════════════════════════════
// UI
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun RegionPickerDialog(onDismiss: () -> Unit, onSelect: (Region) -> Unit) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    // Short queries show the first regions alphabetically instead of searching
    val results = remember(query) {
        // The trimmed length only decides which branch runs, and search receives the raw query. So
        // " a " counts as one character and shows the alphabetical list of 80, not up to 40 search
        // results.
        if (query.trim().length >= 2) Regions.search(context, query, 40)
        else Regions.all(context).sortedBy { it.name }.take(80)
    }
    // There is no confirm button. A row tap only calls onSelect, and the dialog stays open until
    // the caller dismisses it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Tutup") } },
        title = { Text("Pilih area") },
        text = {
            Column {
                GlassSearchBar(query = query, onQueryChange = { query = it }, placeholder = "Cari kota/kabupaten…")
                Spacer(Modifier.height(10.dp))
                // The fixed height keeps the list bounded inside the dialog.
                LazyColumn(modifier = Modifier.height(320.dp)) {
                    items(results) { r ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onSelect(r) }.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only kind "city" gets the city icon; every other kind shows the pin.
                            Text(
                                (if (r.kind == "city") "🏙  " else "📍  ") + r.label,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        },
    )
}
