package app.sendi.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * آخر خطأ في الأبواب الخارجية: اسم الباب + اسم الاستثناء + رسالته،
 * محفوظ في حالة Compose.
 */
object PickerDiagnostics {
    /**
     * Composables that read this recompose whenever it changes.
     */
    var lastPickerError: String? by mutableStateOf(null)

    fun record(picker: String, t: Throwable) {
        // Overwrites any earlier error; a null message shows as "-".
        lastPickerError = "$picker: ${t.javaClass.simpleName}: ${t.message ?: "-"}"
    }

    fun clear() {
        lastPickerError = null
    }
}
