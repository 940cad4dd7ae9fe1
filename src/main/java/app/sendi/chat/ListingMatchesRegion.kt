package app.sendi.chat

/**
 * Cocokkan listing dengan wilayah: lewat link eksplisit (locationName/Province/Type) kalau
 * terisi, fallback ke teks bebas (location).
 */
fun ListingItem.matchesRegion(region: Region): Boolean =
    if (locationName.isNotBlank()) {
        // An explicit link needs name and province to match; a blank type accepts any region type.
        locationName.equals(region.name, true) && locationProvince.equals(region.province, true) &&
            (locationType.isBlank() || locationType.equals(region.type, true))
    } else {
        val loc = location.trim()
        loc.equals(region.name, true) || loc.equals(region.label, true)
    }
