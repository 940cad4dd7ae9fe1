/*
 * Callable that fetches the private key for uid through E2e.privateKey.
 */
package app.sendi.chat

import android.content.Context
import java.security.PrivateKey

class PrivateKeyLoader(private val ctx: Context, private val uid: String) {
    suspend operator fun invoke(): PrivateKey = E2e.privateKey(ctx, uid)
}
