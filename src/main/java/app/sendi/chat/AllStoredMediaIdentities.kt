/*
 * Returns the media identities that ImageCache reports as stored, by direct delegation.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun allStoredMediaIdentities(context: Context): Set<String> {
    return ImageCache.allStoredIdentities(context)
}
