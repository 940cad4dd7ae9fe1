/*
 * Content-type function that returns null for any item and ignores its argument.
 */
package app.sendi.chat

object NullContentType : (Any) -> Any? {
  override fun invoke(unused: Any): Any? = null
}
