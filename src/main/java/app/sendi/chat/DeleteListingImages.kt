package app.sendi.chat

import android.content.Context

/** Evicts a listing's cached full-res photo and thumbnail. */
internal suspend fun deleteListingImages(context: Context, listingId: String) {
    // For listing 7 the keys are listing_7_full and listing_7_thumb.
    ImageCache.evict(context, "listing_${listingId}_full")
    ImageCache.evict(context, "listing_${listingId}_thumb")
}
