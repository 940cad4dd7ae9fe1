package app.sendi.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Layar "Iklan Saya": iklan milik user sendiri, bisa dihapus. */
@Composable
fun MyListingsScreen(vm: AppViewModel) {
    // System back goes through vm.pop, the same as the header's back button.
    BackHandler { vm.pop() }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val myUid = vm.myUid ?: ""
    // The state object is kept as well as the delegate so that ListingRow and confirmDelete
    // receive it and can set or clear the delete target.
    val deleteTargetState = remember { mutableStateOf<ListingItem?>(null) }
    var deleteTarget by deleteTargetState
    // This is recomputed on every recomposition, so it follows changes to vm.listings.
    val mine = vm.listings.filter { it.sellerId == myUid }

    // Cache foto marketplace: ukurannya dihitung off-main; tombol Bersihkan hanya
    // muncul kalau cache-nya ada isinya.
    val marketplaceBytesState = remember { mutableStateOf<Long?>(null) }
    var marketplaceBytes by marketplaceBytesState
    // Unit key means the size is read once each time the screen enters composition, not on every
    // recomposition. The IO dispatcher keeps the disk walk off the main thread.
    LaunchedEffect(Unit) {
        marketplaceBytes = withContext(Dispatchers.IO) { loadMarketplaceBytes(context) }
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        SubHeader(title = "Iklan Saya", subtitle = "Kelola iklan jualanmu", onBack = { vm.pop() })

        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 4.dp)
                .fillMaxWidth().glassSubtle(shape = RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Cache foto marketplace", color = inkText, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                val label = marketplaceBytes?.let { "${formatStorageBytes(it)} di HP ini" } ?: "Menghitung…"
                Text(label, color = inkSecondary, fontSize = 11.sp)
            }
            // While the size is still null it counts as zero, so the clear button stays hidden
            // until the first result is in.
            if ((marketplaceBytes ?: 0L) > 0L) {
                Box(
                    modifier = Modifier
                        .heightIn(min = 48.dp).glass(shape = RoundedCornerShape(50))
                        .combinedClickable(onClick = { clearMarketplaceCache(scope, context, marketplaceBytesState) })
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Bersihkan", color = skyHeaderDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        if (mine.isEmpty()) {
            Box(
                modifier = Modifier.padding(16.dp).fillMaxWidth().glassSubtle(shape = RoundedCornerShape(24.dp)).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // An empty list means "still loading" until listingsLoaded is true. Only after
                // that does it mean the user has no listings.
                Text(
                    if (!vm.listingsLoaded) "Memuat iklan…" else "Kamu belum memasang iklan. Ketuk + Jual di Marketplace untuk mulai.",
                    color = inkSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying rows by listing id lets Compose keep each row's state when a listing is
                // removed or reordered.
                items(mine, key = { it.id }) { listing -> ListingRow(listing = listing, vm = vm, deleteTarget = deleteTargetState) }
            }
        }
    }

    // The dialog is shown only while a target is set. Both dismissal paths clear it to close the
    // dialog.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = { confirmDelete(vm, target, context, deleteTargetState) }) { DeleteLabel() }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { CancelLabel() }
            },
            title = { DeleteDialogTitle() },
            text = { Text("Iklan \"${target.title}\" akan dihapus permanen dari Marketplace.") },
        )
    }
}
