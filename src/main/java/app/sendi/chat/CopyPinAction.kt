/*
 * Closes the contact row menu, copies the given PIN to the clipboard, then confirms with a short
 * toast.
 */
package app.sendi.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyPinAction(private val clipboard: ClipboardManager, private val pin: String, private val context: Context, private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        setMenuFor(menuFor, null)
        // The Compose clipboard takes an AnnotatedString, so the plain PIN is wrapped without any
        // styling.
        clipboard.setText(AnnotatedString(pin))
        Toast.makeText(context, "PIN disalin.", Toast.LENGTH_SHORT).show()
    }
}
