/*
 * Returns whatever string E2e.ensureIdentity yields for this context and uid.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun ensureE2ePublicIdentity(context: Context, uid: String): String =
    E2e.ensureIdentity(context, uid)
