package app.sendi.chat

import android.content.Context

/** Load the E2E private key stored for [uid]. */
internal fun loadPrivateKey(ctx: Context, uid: String) = E2e.privateKey(ctx, uid)
