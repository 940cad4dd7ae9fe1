package app.sendi.chat

/**
 * Gleiche Abbildung für den zweiten items-Aufruf.
 */
class ItemKeyAtSecond(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  /**
   * Same rule as ItemKeyAt: the index must lie inside items, and key must return non-null.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
