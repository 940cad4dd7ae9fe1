/*
 * Hands the image cache migration check entirely to ImageCache.migrateIfNeeded.
 */
package app.sendi.chat

import android.content.Context

suspend fun migrateImageCacheIfNeeded(ctx: Context) {
    ImageCache.migrateIfNeeded(ctx)
}
