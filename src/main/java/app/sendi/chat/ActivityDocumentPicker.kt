package app.sendi.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Pemilih file berbasis Activity biasa, memakai flow
 * startActivityForResult/onActivityResult.
 */
object ActivityDocumentPicker {
    /**
     * requestCode yang dipakai saat meluncurkan pemilih, agar hasilnya bisa dikenali.
     */
    const val REQUEST_CODE = 24081

    /**
     * Holds a single callback, so a second launch before a result arrives replaces the first
     * callback, which is then never invoked.
     */
    private var pending: ((Uri?) -> Unit)? = null

    @Suppress("unused")
    fun launch(activity: Activity, onPicked: (Uri?) -> Unit): Boolean {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        pending = onPicked
        return try {
            activity.startActivityForResult(intent, REQUEST_CODE)
            PickerDiagnostics.clear()
            true
        } catch (t: Throwable) {
            // Cleared on failure so a later deliverResult cannot invoke a callback whose picker
            // never opened.
            pending = null
            PickerDiagnostics.record("Pemilih aktivitas", t)
            false
        }
    }

    /**
     * Mengembalikan hasil pemilihan via callback yang diregistrasi, lalu menghapusnya
     * agar callback tak bisa tereksekusi ulang.
     */
    @Suppress("unused")
    fun deliverResult(ok: Boolean, uri: Uri?) {
        val cb = pending
        pending = null
        // A result that is not ok yields null even when a uri is supplied.
        cb?.invoke(if (ok) uri else null)
    }
}
