package app.sendi.chat

/** Key untuk item pada [index], diambil dari fungsi [key]. */
private class RegionPickerKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
