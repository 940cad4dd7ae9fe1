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

class MainActivity : FragmentActivity() {

    private val vm: AppViewModel by viewModels()
    /**
     * Zero means no background stop has been recorded for this activity instance, so onStart skips
     * the auto-lock check until then.
     */
    private var backgroundedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Paksa baca-terang: status/nav bar tetap terang (ikon hitam).
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        insets.isAppearanceLightStatusBars = true
        insets.isAppearanceLightNavigationBars = true
        vm.attachContext(this)
        AppearanceController.init(this)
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
                        // With a 60000 ms timeout, a 60 s absence locks, since equality counts,
                        // while 59 s does not.
                        if (System.currentTimeMillis() - backgroundedAt >= timeoutMs) vm.lock()
                    }
                    vm.setPresence(true)
                }

                override fun onStop(owner: LifecycleOwner) {
                    vm.appForeground = false
                    // Catat waktu saat aplikasi masuk background → jadi dasar hitung
                    // timeout auto-lock saat dibuka lagi.
                    backgroundedAt = System.currentTimeMillis()
                    vm.setPresence(false)
                }
            },
        )

        setContent {
            SendiTheme {
                SendiRoot(vm)
                // Tandai startup font bersih setelah komposisi pertama.
                LaunchedEffect(Unit) {
                    // This runs once, after the first composition of this content, and does not
                    // rerun on recomposition.
                    AppearanceController.markFontStartClean(this@MainActivity)
                }
            }
        }
    }

    /** Terima hasil pemilih dokumen sistem dan teruskan ke
     *  `ActivityDocumentPicker`. */
    @Deprecated("Deliberate: the raw activity-level door is the point of item 5b")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code is forwarded to the picker, and other results get only the
        // default handling.
        if (requestCode == 24081) {
            // The Uri is null when the result carries no intent or no data, and any non-OK result
            // code is reported as false.
            ActivityDocumentPicker.deliverResult(resultCode == RESULT_OK, data?.data)
        }
    }
}
