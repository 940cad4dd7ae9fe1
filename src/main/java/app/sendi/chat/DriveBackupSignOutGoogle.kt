/*
 * Signs the Google client out on the IO dispatcher with the Drive sign-in options, returning
 * signOut's result, or Unit when it throws.
 */
package app.sendi.chat

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sign-out failures are ignored.
internal suspend fun signOutGoogle(ctx: Context): Any = withContext(Dispatchers.IO) {
    try {
        GoogleSignIn.getClient(ctx, DriveBackup.signInOptions()).signOut()
    } catch (e: Throwable) {
        Unit
    }
}
