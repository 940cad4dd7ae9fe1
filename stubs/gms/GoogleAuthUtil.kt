// Stands in for GoogleAuthUtil and UserRecoverableAuthException (play-services-auth), which are not
// served here: the OAuth token for an account is "stub-id:" + its email, which the stub server accepts.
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
    fun getToken(@Suppress("UNUSED_PARAMETER") ctx: Context, account: Account, @Suppress("UNUSED_PARAMETER") scope: String): String =
        "stub-id:" + account.name
}
