/*
 * Renders the premium screen, where a member sees their active tier and anyone can ask for a
 * manual upgrade to one of two tiers. On entry it asks the view model to load the texts, the
 * payment config and the user's premium state, then reads those values while composing. Tapping a
 * tier card's button stores that tier in local state, which opens a confirmation dialog.
 * Confirming calls submitPayClaim with the tier, and its callback either marks the card as sent or
 * shows the error. A small helper formats prices with dot thousands separators.
 */
package app.sendi.chat

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ========== PREMIUM ==========
@Composable
fun PremiumScreen(vm: AppViewModel) {
    val ctx = LocalContext.current
    // A non-null value opens the confirmation dialog at the bottom of the screen for that tier. It
    // is set by a card's onClaim and cleared by Cancel or when the submission's callback returns.
    var claimTier by remember { mutableStateOf<String?>(null) }
    // Tier yang permintaannya sudah berhasil dikirim di sesi ini — kartu tier tersebut
    // berubah jadi status "terkirim".
    var claimedTiers by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Stays true from tapping send until the submitPayClaim callback runs. While true, both dialog
    // buttons are disabled and outside dismissal is ignored, so a second claim can't start while
    // one is pending.
    var claiming by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        vm.ensureTextsLoaded()
        vm.ensurePaymentConfigLoaded()
        vm.refreshMyPremium()
    }
    // The system back gesture leaves the screen the same way as the header's back action.
    BackHandler { vm.pop() }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        SubHeader("Premium", "PIN custom & lencana member", { vm.pop() })
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp, 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(vm.appText("premium_headline"), color = inkText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                vm.appText("premium_desc"),
                color = inkSecondary, fontSize = 13.sp
            )
            // Member aktif: custom PIN sudah terbuka — arahkan langsung ke pengaturannya.
            if (vm.iAmPremium) {
                Column(
                    Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)
                ) {
                    Text(
                        if (vm.myPremiumTier == "premium_plus") "Member Premium+ aktif" else "Member Premium aktif",
                        color = inkText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(4.dp))
                    // The first and last values of the returned window are shown as the allowed
                    // length range of the custom PIN for the member's current tier.
                    val window = vm.pinWindowForTier(vm.myPremiumTier)
                    Text(
                        "Kamu bisa memilih PIN Sendi custom ${window.first}–${window.last} karakter di Edit Profil → PIN Custom.",
                        color = inkSecondary, fontSize = 12.5.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = { vm.push(Screen.EditProfile) },
                        colors = ButtonDefaults.buttonColors(containerColor = skyPrimary)
                    ) { Text("Atur PIN Custom", color = Color.White) }
                }
            }

            // Upgrade manual: user mengirim permintaan lewat submitPayClaim, lalu akun resmi
            // SendiApp menghubunginya lewat chat untuk menyelesaikan pembayaran. Tier
            // ("premium"/"premium_plus") sama dengan yang dipakai `pinWindowForTier`.
            val pc = vm.paymentConfig
            // This is false while the config is null. Otherwise it is true if either tier has a
            // positive price. For example, pricePremium 149000 and pricePremiumPlus 0 give true,
            // so both cards show their payment area, but the Premium+ card shows "not available"
            // instead of a button.
            val availableAny = pc != null && (pc.pricePremium > 0 || pc.pricePremiumPlus > 0)
            PremiumTierCard(
                title = "Premium",
                windowLabel = "PIN custom 6–8 karakter",
                price = pc?.pricePremium ?: 0L,
                showPayment = availableAny,
                claimed = "premium" in claimedTiers,
                onClaim = { claimTier = "premium" }
            )
            PremiumTierCard(
                title = "Premium+",
                windowLabel = "PIN custom 3–5 karakter — paling langka",
                price = pc?.pricePremiumPlus ?: 0L,
                showPayment = availableAny,
                claimed = "premium_plus" in claimedTiers,
                onClaim = { claimTier = "premium_plus" }
            )
            // The else-if separates two states. If the config has not loaded yet, nothing is
            // shown. If it loaded with no priced tier, the closed notice is shown.
            if (availableAny) {
                Column(
                    Modifier.fillMaxWidth().glassSubtle(RoundedCornerShape(20.dp)).padding(16.dp)
                ) {
                    Text("Cara upgrade", color = inkText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Ketuk \"Minta Upgrade\" di tingkat yang kamu pilih. Setelah itu akun resmi SendiApp akan menghubungimu lewat chat untuk menyelesaikan pembayaran — premium aktif begitu pembayaranmu terverifikasi.",
                        color = inkSecondary, fontSize = 12.5.sp
                    )
                }
            } else if (vm.paymentConfigLoaded) {
                // Config sudah dimuat tetapi tidak ada tingkat yang punya harga.
                Text(vm.appText("premium_closed_notice"), color = inkMuted, fontSize = 12.5.sp)
            }
        }
    }

    // Only one dialog can be open, for the tier held in claimTier. The tier is captured as it was
    // when the dialog opened, so the callback adds that same tier.
    claimTier?.let { tier ->
        AlertDialog(
            onDismissRequest = { if (!claiming) claimTier = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        claiming = true
                        vm.submitPayClaim(tier) { err ->
                            claiming = false
                            // The dialog closes on both success and failure. After an error the
                            // user has to tap the card's button again to retry.
                            claimTier = null
                            if (err == null) {
                                // Adding the tier switches that card from its button to the sent
                                // message. The set lives only in remember, so it starts empty
                                // again whenever the screen is re-entered.
                                claimedTiers = claimedTiers + tier
                                Toast.makeText(
                                    ctx,
                                    "Permintaan terkirim. Akun resmi SendiApp akan menghubungimu lewat chat.",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // The error string from the callback is shown to the user exactly
                                // as received.
                                Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    enabled = !claiming
                ) { Text(if (claiming) "Mengirim…" else "Kirim Permintaan", color = skyHeaderDark) }
            },
            dismissButton = {
                TextButton(onClick = { claimTier = null }, enabled = !claiming) { Text("Batal") }
            },
            title = { Text("Minta Upgrade") },
            text = { Text("Akun resmi SendiApp akan menghubungimu lewat chat untuk menyelesaikan pembayaran.") }
        )
    }
}

/**
 * Satu kartu tingkat premium. [showPayment] false → kartu tampil tanpa harga dan tombol.
 */
@Composable
private fun PremiumTierCard(
    title: String,
    windowLabel: String,
    price: Long,
    showPayment: Boolean,
    claimed: Boolean,
    onClaim: () -> Unit
) {
    // The card has three states below its fixed lines. Without showPayment it shows nothing more.
    // With showPayment and a price of zero or less, it shows the "not available" line. With a
    // positive price, it shows the price and then either the button or, once claimed, the sent
    // message.
    Column(
        Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)
    ) {
        Text(title, color = inkText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(windowLabel, color = inkSecondary, fontSize = 12.5.sp)
        Text("Lencana member di profilmu.", color = inkSecondary, fontSize = 12.5.sp)
        if (showPayment) {
            Spacer(Modifier.height(10.dp))
            if (price > 0L) {
                Text(formatRupiah(price), color = skyHeaderDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                if (claimed) {
                    Text(
                        "Permintaanmu terkirim — akun resmi SendiApp akan menghubungimu lewat chat untuk menyelesaikan pembayaran.",
                        color = inkSecondary, fontSize = 12.5.sp
                    )
                } else {
                    Button(
                        onClick = onClaim,
                        colors = ButtonDefaults.buttonColors(containerColor = skyPrimary)
                    ) { Text("Minta Upgrade", color = Color.White) }
                }
            } else {
                Text("Tingkat ini belum tersedia.", color = inkMuted, fontSize = 12.5.sp)
            }
        }
    }
}

/** "149000" -> "Rp149.000" */
private fun formatRupiah(price: Long): String {
    // This is only called with positive prices from the card, so there is no minus sign to handle.
    val s = price.toString()
    // Reversing lets chunked(3) group digits from the right. For 149000, the reverse is "000941",
    // the chunks are "000" and "941", joining gives "000.941", and reversing gives "149.000". For
    // 1000, the chunks are "000" and "1", which gives "1.000".
    val withDots = s.reversed().chunked(3).joinToString(".").reversed()
    return "Rp$withDots"
}
