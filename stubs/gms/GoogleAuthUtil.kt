// Stands in for GoogleAuthUtil and UserRecoverableAuthException (play-services-auth), which are not
// served here: the OAuth token for an account is "stub-id:" + its email, which the stub server accepts.
// A token needs the account's consent ("stub_google" key "consent:" + email), given by a sign-in that
// requested the scope or on Google's consent screen (not rebuilt: whoever plays it sets the key).
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context
import android.content.Intent

class UserRecoverableAuthException(message: String, val intent: Intent?) : Exception(message)

object GoogleAuthUtil {
    /** Stand-in tokens are not cached, so there is nothing to invalidate. */
    @JvmStatic
    fun invalidateToken(@Suppress("UNUSED_PARAMETER") ctx: Context, @Suppress("UNUSED_PARAMETER") token: String) {}

    @JvmStatic
    fun getToken(ctx: Context, account: Account, @Suppress("UNUSED_PARAMETER") scope: String): String =
        if (ctx.getSharedPreferences("stub_google", 0).getBoolean("consent:" + account.name, false)) "stub-id:" + account.name
        else throw UserRecoverableAuthException("NeedPermission", Intent("app.sendi.stub.GOOGLE_CONSENT").putExtra("email", account.name))
}
