/*
 * Holds a marketplace listing with timestamps in epoch milliseconds and an expiry time, and
 * converts it to and from ListingItem, whose creation time is a Date. The expiry is set 30 days
 * after creation by from and moved forward by renewed. announcementData builds a field map for
 * publishing. withFields applies partial updates from an untyped map.
 */
package app.sendi.chat

import java.util.Date

data class StoredListing(
    val id: String,
    val sellerId: String,
    val sellerUsername: String,
    val title: String,
    val price: Long,
    val category: String,
    val condition: String,
    val description: String,
    val location: String,
    val locationName: String,
    val locationType: String,
    val locationProvince: String,
    val imgB64: String?,
    val thumbB64: String?,
    val status: String,
    val createdAtMillis: Long,
    val expireAtMillis: Long
) {
    /**
     * The check is inclusive, so a listing counts as expired at the exact millisecond its expiry
     * is reached.
     */
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean = expireAtMillis <= nowMs

    /**
     * The new expiry is counted from nowMs, not from the old expiry, so renewing early gains less
     * than the full 30 days.
     */
    fun renewed(nowMs: Long = System.currentTimeMillis()): StoredListing = copy(expireAtMillis = nowMs + LISTING_TTL_MS)

    /**
     * expireAtMillis is dropped here, so an expiry that renewed set is lost unless the
     * StoredListing itself is kept.
     */
    fun toListingItem(): ListingItem = ListingItem(
        id, sellerId, sellerUsername, title, price, category, condition, description, location,
        locationName, locationType, locationProvince, imgB64, thumbB64, status, Date(createdAtMillis)
    )

    /**
     * Omits id, createdAtMillis and expireAtMillis, so these fields travel outside the map.
     */
    fun announcementData(): HashMap<String, Any> = hashMapOf<String, Any>(
        "sellerId" to sellerId,
        "sellerUsername" to sellerUsername,
        "title" to title,
        "price" to price,
        "category" to category,
        "condition" to condition,
        "description" to description,
        "location" to location,
        "locationName" to locationName,
        "locationType" to locationType,
        "locationProvince" to locationProvince,
        "status" to status
    ).apply {
        // The map holds only non-null values, so a null image key is left out rather than stored
        // as null.
        imgB64?.let { put("imgB64", it) }
        thumbB64?.let { put("thumbB64", it) }
    }

    /**
     * Unknown keys are ignored, and a null or wrongly typed value keeps the current field. price
     * accepts any Number and truncates it, so 12.9 becomes 12.
     */
    fun withFields(fields: Map<String, Any?>): StoredListing {
        var out = this
        fields.forEach { (key, value) ->
            out = when (key) {
                "imgB64" -> out.copy(imgB64 = value as? String ?: out.imgB64)
                "thumbB64" -> out.copy(thumbB64 = value as? String ?: out.thumbB64)
                "title" -> out.copy(title = value as? String ?: out.title)
                "price" -> out.copy(price = (value as? Number)?.toLong() ?: out.price)
                "category" -> out.copy(category = value as? String ?: out.category)
                "condition" -> out.copy(condition = value as? String ?: out.condition)
                "description" -> out.copy(description = value as? String ?: out.description)
                "location" -> out.copy(location = value as? String ?: out.location)
                "locationName" -> out.copy(locationName = value as? String ?: out.locationName)
                "locationType" -> out.copy(locationType = value as? String ?: out.locationType)
                "locationProvince" -> out.copy(locationProvince = value as? String ?: out.locationProvince)
                "status" -> out.copy(status = value as? String ?: out.status)
                else -> out
            }
        }
        return out
    }

    companion object {
        // Listing lifetime: 30 days in milliseconds.
        private const val LISTING_TTL_MS = 2_592_000_000L

        /**
         * When createdAt is null, the current time is used for creation. Expiry is always creation
         * plus the TTL, so a creation time of 1000 gives an expiry of 2,592,001,000.
         */
        fun from(item: ListingItem): StoredListing = StoredListing(
            item.id, item.sellerId, item.sellerUsername, item.title, item.price, item.category,
            item.condition, item.description, item.location, item.locationName, item.locationType,
            item.locationProvince, item.imgB64, item.thumbB64, item.status,
            item.createdAt?.time ?: System.currentTimeMillis(),
            (item.createdAt?.time ?: System.currentTimeMillis()) + LISTING_TTL_MS
        )
    }
}
