package app.sendi.chat

/**
 * Liefert für jedes Element null.
 */
object NullItemKey : (Any) -> Any? {
  /**
   * The argument is never read, so the result is null for any element.
   */
  override fun invoke(unused: Any): Any? = null
}
