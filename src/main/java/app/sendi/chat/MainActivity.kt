/*
 * Hosts the whole app in one activity that draws edge to edge behind light system bars. It
 * connects the view model to process-wide foreground and background changes, which drive presence
 * and the app-lock timeout. SendiRoot then chooses what to compose from view-model state in a
 * fixed priority order: the version block first, then the auth phase, then a pending restore
 * offer, and finally the top of navStack. onActivityResult forwards document-picker results to
 * ActivityDocumentPicker.
 */
package app.sendi.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : FragmentActivity() {

    /**
     * The viewModels delegate scopes the model to this activity and keeps it across configuration
     * changes.
     */
    private val vm: AppViewModel by viewModels()
    /**
     * Stays 0 until the first background transition of this activity instance, and the lock check
     * is skipped while it is 0. A recreated activity starts again from 0.
     */
    private var backgroundedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn under the status and navigation bars, so composables must handle insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Paksa baca-terang: status/nav bar tetap terang (ikon hitam).
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        // A light appearance means dark icons on the bars.
        insets.isAppearanceLightStatusBars = true
        insets.isAppearanceLightNavigationBars = true
        vm.attachContext(this)
        AppearanceController.init(this)
        // Passes the current app-lock setting into the view model's cold-start handling.
        vm.beginColdStart(AppLockPrefs.isEnabled(this))

        // Presence: lacak apakah aplikasi di foreground (ProcessLifecycleOwner =
        // status gabungan seluruh proses), dan kunci ulang aplikasi kalau
        // dibiarkan di background melebihi timeout.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    vm.appForeground = true
                    // Cek auto-lock: kalau sudah melewati timeout sejak di-background.
                    if (backgroundedAt > 0L && AppLockPrefs.isEnabled(this@MainActivity)) {
                        val timeoutMs = AppLockPrefs.timeoutMs(this@MainActivity)
                        // For example, with a 60,000 ms timeout, returning 90,000 ms after
                        // backgrounding meets the limit and locks the app; returning after 30,000
                        // ms does not.
                        if (System.currentTimeMillis() - backgroundedAt >= timeoutMs) vm.lock()
                    }
                    // Presence is reported only after the lock check has run.
                    vm.setPresence(true)
                }

                // This is the process lifecycle, so it fires when the app as a whole leaves the
                // foreground, not each time this activity stops.
                override fun onStop(owner: LifecycleOwner) {
                    vm.appForeground = false
                    // Catat waktu saat aplikasi masuk background → jadi dasar hitung
                    // timeout auto-lock saat dibuka lagi.
                    backgroundedAt = System.currentTimeMillis()
                    vm.setPresence(false)
                }
            }.also { presence ->
                // The process lifecycle outlives this activity: its observer goes when the
                // activity is destroyed, and a recreated activity adds its own.
                lifecycle.addObserver(object : DefaultLifecycleObserver {
                    // Without this, the process lifecycle would keep the observer of a destroyed
                    // activity, and each recreation would stack another one.
                    override fun onDestroy(owner: LifecycleOwner) =
                        ProcessLifecycleOwner.get().lifecycle.removeObserver(presence)
                })
            },
        )

        setContent {
            SendiTheme {
                SendiRoot(vm)
                // Tandai startup font bersih setelah komposisi pertama.
                LaunchedEffect(Unit) {
                    AppearanceController.markFontStartClean(this@MainActivity)
                }
            }
        }
    }

    /** Terima hasil pemilih dokumen sistem dan teruskan ke
     *  `ActivityDocumentPicker`. */
    @Deprecated("Deliberate: the system document picker's result arrives through this activity-level callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker's request code is handled. A cancelled or empty result passes false, or
        // a null Uri.
        if (requestCode == ActivityDocumentPicker.REQUEST_CODE) {
            ActivityDocumentPicker.deliverResult(resultCode == RESULT_OK, data?.data)
        }
    }
}

@Composable
fun VersionBlockedScreen() {
    // layar pemblokir NON-DISMISSIBLE: tidak ada back, tidak ada akses fitur lain
    BackHandler(true) { }
    AmbientBackground {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(modifier = Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(modifier = Modifier.size(88.dp).clip(CircleShape).background(Brush.linearGradient(listOf(skyPrimary, skyAccentLight))), contentAlignment = Alignment.Center) {
                    Text(text = "\u26A0\uFE0F", fontSize = 40.sp)
                }
                Spacer(modifier = Modifier.height(22.dp))
                Text(text = "Versi Sendi Ini Sudah Usang", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = "Demi keamanan akun dan kompatibilitas, versi ini tidak lagi didukung. Perbarui Sendi dari toko aplikasi untuk melanjutkan.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f), fontSize = 15.sp)
            }
        }
    }
}
@Composable
fun SendiRoot(vm: AppViewModel) {
    // gate blokir versi NON-DISMISSIBLE & mutlak, diperiksa di atas SEMUA gate phase
    if (vm.versionBlocked) { VersionBlockedScreen(); return }
    when (vm.phase) {
        // While loading, only the background is drawn.
        AuthPhase.LOADING -> AmbientBackground { }
        AuthPhase.SIGNED_OUT -> LoginScreen(vm)
        AuthPhase.ONBOARDING -> OnboardingScreen(vm)
        AuthPhase.LOCKED -> LockScreen(vm)
        AuthPhase.READY -> {
            // tombol back Android mengikuti navigasi internal: turun satu layar, lalu baru keluar app
            BackHandler(enabled = vm.navStack.size > 1) { vm.pop() }
            AmbientBackground {
                // A pending restore offer hides the whole nav stack until it is resolved.
                if (vm.restoreOffer != null) {
                    RestoreOfferScreen(vm)
                } else {
                    // Requires navStack to be non-empty, since last() throws otherwise.
                    when (val s = vm.navStack.last()) {
                        Screen.Home -> SendiHome(vm)
                        is Screen.ChatRoom -> ChatRoomScreen(vm, s.chatId)
                        Screen.NewChat -> NewChatScreen(vm)
                        Screen.Kontak -> KontakScreen(vm)
                        Screen.CreateGroup -> CreateGroupScreen(vm)
                        is Screen.ChatInfo -> ChatInfoScreen(vm, s.chatId)
                        Screen.Privacy -> PrivacyScreen(vm)
                        Screen.Appearance -> AppearanceScreen(vm)
                        Screen.Storage -> StorageScreen(vm)
                        Screen.Backup -> BackupScreen(vm)
                        Screen.Archived -> ArchivedScreen(vm)
                        Screen.Blocked -> BlockedScreen(vm)
                        Screen.EditProfile -> EditProfileScreen(vm)
                        Screen.Premium -> PremiumScreen(vm)
                        is Screen.StatusViewer -> StatusViewerScreen(vm, s.authorUid)
                        Screen.CreateStatus -> CreateStatusScreen(vm)
                        is Screen.CreateListing -> ListingFormScreen(vm, s.listingId)
                        Screen.MyListings -> MyListingsScreen(vm)
                    }
                }
            }
        }
    }
}
