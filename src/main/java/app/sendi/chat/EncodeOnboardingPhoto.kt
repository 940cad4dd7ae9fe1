/*
 * Encodes an image from a URI and reports the result through three MutableState holders that the
 * caller owns.
 */
package app.sendi.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun encodeOnboardingPhoto(context: Context, uri: Uri, photoB64: MutableState<String?>, localError: MutableState<String?>, photoBusy: MutableState<Boolean>) {
                                val app = context.applicationContext
                                // Success writes enc.b64 to photoB64 and Failure writes
                                // enc.message to localError; neither branch resets the other
                                // holder.
                                when (val enc = encodeImageFromUri(app, uri, 256, 40000)) {
                                    is ImageEncodeResult.Success -> photoB64.value = enc.b64
                                    is ImageEncodeResult.Failure -> localError.value = enc.message
                                }
                                // Reached after either result branch, so photoBusy is cleared on
                                // success and on failure alike.
                                photoBusy.value = false
}
