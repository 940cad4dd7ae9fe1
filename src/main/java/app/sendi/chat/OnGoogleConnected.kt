package app.sendi.chat

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

/**
 * Handles the in-app Google authorization result: pull the signed-in account,
 * store its email, then refresh the backup info and check for a restore offer.
 */
internal class OnGoogleConnected(
    private val intent: Intent,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        try {
            // getResult rethrows a failed sign-in task as ApiException, so no email is stored on
            // failure; a null account stores a null email.
            val account = GoogleSignIn.getSignedInAccountFromIntent(intent)
                .getResult(ApiException::class.java)
            model.backupEmail = account?.email
            model.backupError = null
            model.refreshBackupInfo()
            // Offer to restore if this account already has backups.
            model.appContext?.let { model.maybeCheckRestoreOffer(it) }
        } catch (e: ApiException) {
            // SIGN_IN_CANCELED (12501) is not reported as an error.
            if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                model.backupError = "Gagal menghubungkan akun Google. Coba lagi."
            }
        } catch (e: Throwable) {
            // Failures from refreshBackupInfo or maybeCheckRestoreOffer land here too, after the
            // email is already stored. A cancellation goes on to the caller.
            if (e is kotlinx.coroutines.CancellationException) throw e
            model.backupError = "Gagal menghubungkan akun Google. Coba lagi."
        }
    }
}
