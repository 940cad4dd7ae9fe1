/*
 * Same index-to-content-type lookup as ItemContentTypeAt, in a separate class.
 */
package app.sendi.chat

class ItemContentTypeAtSecond(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
