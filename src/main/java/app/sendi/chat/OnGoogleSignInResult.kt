/*
 * Exchanges the Google ID token for a Sendi session, copies the resulting uid and email onto the
 * model, then routes onward; every path clears authBusy. A RestException with status 401 or 403
 * gets its own message, and any other failure is reported as a connection problem.
 */
package app.sendi.chat

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * Handles the activity result of the Google sign-in intent: exchange the
 * account's ID token for a Sendi session, then route after sign-in.
 */
internal class OnGoogleSignInResult(
    private val ctx: Context?,
    private val idToken: String,
    private val account: GoogleSignInAccount,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        try {
            // A missing context fails here and lands in the last catch, so it shows the
            // no-connection message.
            val c = ctx ?: error("no context")
            SendiApi.authGoogle(c, idToken)
            SendiApi.noteEmail(c, account.email)
            model.sessionUid = SendiApi.uid
            // The email from the API comes first, falling back to the Google account's email.
            model.sessionEmail = SendiApi.email ?: account.email
            model.authBusy = false
            model.routeAfterSignIn()
        } catch (e: RestException) {
            model.authBusy = false
            model.authError = when (e.status) {
                401, 403 -> "Sesi masuk Google tidak valid. Coba lagi."
                else -> "Gagal masuk. Coba lagi."
            }
        } catch (_: Throwable) {
            model.authBusy = false
            model.authError = "Tidak ada koneksi internet. Periksa jaringanmu lalu coba lagi."
        }
    }
}
