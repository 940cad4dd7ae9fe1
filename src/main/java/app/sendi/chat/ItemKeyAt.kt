package app.sendi.chat

/**
 * Bildet einen Index über die Key-Funktion auf den Key des Elements ab.
 */
class ItemKeyAt(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  /**
   * The index must lie in 0 until items.size, otherwise the list lookup throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
