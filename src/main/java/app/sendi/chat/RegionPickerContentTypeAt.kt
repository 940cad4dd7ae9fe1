/*
 * Applies contentType to items[index]; an index outside the list throws.
 */
package app.sendi.chat

private class RegionPickerContentTypeAt(private val contentType: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
