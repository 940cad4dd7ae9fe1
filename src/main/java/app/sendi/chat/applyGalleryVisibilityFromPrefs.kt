/*
 * Reads the show-in-gallery preference and applies it to cached images.
 */
package app.sendi.chat

import android.content.Context

suspend fun applyGalleryVisibilityFromPrefs(ctx: Context) {
    val visible = MediaPrefs.showInGallery(ctx)
    ImageCache.applyGalleryVisibility(ctx, visible)
}
