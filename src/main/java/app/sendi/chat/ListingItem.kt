package app.sendi.chat

import java.util.Date

/**
 * A marketplace item as shown in the feed / detail page.
 */
data class ListingItem(
    val id: String,
    val sellerId: String = "",
    val sellerUsername: String = "",
    val title: String = "",
    val price: Long = 0,
    val category: String = "Lainnya",
    val condition: String = "Bekas",
    val description: String = "",
    /** Legacy free-text location, used as the fallback of [locationLabel]. */
    val location: String = "",
    /** Structured location fields. */
    val locationName: String = "",
    val locationType: String = "",
    val locationProvince: String = "",
    /** Full-size and thumbnail photo, Base64-encoded. */
    val imgB64: String? = null,
    val thumbB64: String? = null,
    /** Listing status, `active` by default. */
    val status: String = "active",
    val createdAt: Date? = null,
) {
    /** Human label for location: prefer the structured name, fall back
     *  to the legacy free-text field for older listings. */
    val locationLabel: String get() = locationName.ifBlank { location }

    /** Fuller human label for the detail page, e.g. "Kota Bandung, Jawa Barat",
     *  falling back to the compact [locationLabel] for listings without
     *  structured name and province. */
    val locationFullLabel: String
        get() = if (locationName.isNotBlank() && locationProvince.isNotBlank()) {
            // The type and its trailing space are added only when set, so the label is "Kota
            // Bandung, Jawa Barat" with a type and "Bandung, Jawa Barat" without one.
            val typePrefix = if (locationType.isNotBlank()) "$locationType " else ""
            "$typePrefix$locationName, $locationProvince"
        } else {
            // Without both a name and a province, no comma label is built. This is blank when both
            // the name and the legacy location are blank.
            locationLabel
        }
}
