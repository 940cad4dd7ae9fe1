// Stands in for Google Sign-In (play-services-auth, com.google.android.gms.auth.api.signin), which
// is not served here. No account picker: the account's email is the setting SharedPreferences
// "stub_google" / "email" (default "user@sendi.test"); the sign-in intent carries it, and handing
// that intent back as the activity result signs in. The id token is "stub-id:" + email, which the
// stub chat server accepts. ApiException, Status and Scope are the real play-services-basement ones.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount internal constructor(val email: String) {
    val idToken: String get() = "stub-id:$email"
    val displayName: String? get() = null
    val photoUrl: Uri? get() = null
    val account: Account get() = Account(email, "com.google")
}

class GoogleSignInOptions private constructor(val scoped: Boolean = false) {
    class Builder(@Suppress("UNUSED_PARAMETER") from: GoogleSignInOptions) {
        private var scoped = false
        fun requestEmail() = this
        fun requestProfile() = this
        fun requestIdToken(@Suppress("UNUSED_PARAMETER") serverClientId: String) = this
        fun requestScopes(@Suppress("UNUSED_PARAMETER") scope: Scope) = apply { scoped = true }
        fun build() = GoogleSignInOptions(scoped)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501
}

class GoogleSignInClient internal constructor(private val ctx: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("app.sendi.stub.GOOGLE_SIGN_IN")
            .putExtra("email", ctx.getSharedPreferences("stub_google", 0).getString("email", null) ?: "user@sendi.test")
            .putExtra("scoped", options.scoped)

    fun signOut(): Task<Void?> {
        ctx.getSharedPreferences("stub_google", 0).edit().remove("signed_in").apply()
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    private var ctx: Context? = null

    @JvmStatic
    fun getClient(ctx: Context, options: GoogleSignInOptions): GoogleSignInClient {
        this.ctx = ctx.applicationContext
        return GoogleSignInClient(ctx.applicationContext, options)
    }

    /** A result without the account (the user backed out) is a cancelled sign-in. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email")
            ?: return Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        // A sign-in that requested a scope (the Drive one) gives its consent as well.
        ctx?.getSharedPreferences("stub_google", 0)?.edit()?.putString("signed_in", email)
            ?.also { if (data.getBooleanExtra("scoped", false)) it.putBoolean("consent:$email", true) }?.apply()
        return Tasks.forResult(GoogleSignInAccount(email))
    }

    @JvmStatic
    fun getLastSignedInAccount(ctx: Context): GoogleSignInAccount? =
        ctx.getSharedPreferences("stub_google", 0).getString("signed_in", null)?.let { GoogleSignInAccount(it) }
}
