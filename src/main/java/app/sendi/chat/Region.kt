package app.sendi.chat

/**
 * منطقة إدارية: الاسم والنوع والولاية التابعة لها.
 */
data class Region(
    val name: String,
    val type: String,
    val province: String,
) {
    val label: String
        get() = "$type $name"

    /** "city" for a Kota, "regency" for a Kabupaten. */
    val kind: String
        get() = if (type.equals("Kota", true)) "city" else "regency"

    /**
     * Yields "type name, province", reusing label before the comma.
     */
    val fullLabel: String
        get() = "$label, $province"
}
