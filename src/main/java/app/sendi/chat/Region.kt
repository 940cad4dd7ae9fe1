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

    /**
     * Yields "type name, province", reusing label before the comma.
     */
    val fullLabel: String
        get() = "$label, $province"
}
