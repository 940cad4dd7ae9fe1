package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Membuka pemilih dokumen untuk memilih file font; kalau tidak bisa
 * diluncurkan, [pickFont] dipakai sebagai cadangan.
 */
internal suspend fun launchFontPicker(
    context: Context,
    pickFont: (Array<String>) -> Unit,
    scope: CoroutineScope,
) {
    // Jeda sebentar sebelum pemilih dibuka.
    delay(350)
    val activity = context.findActivity()
    val launchedNative = activity != null &&
        ActivityDocumentPicker.launch(activity) { uri ->
            if (uri != null) importFontFromUri(scope, context, uri)
        }
    // This fallback runs when there is no activity or the document picker did not launch; it
    // accepts any MIME type.
    if (!launchedNative) {
        pickFont(arrayOf("*/*"))
    }
}
