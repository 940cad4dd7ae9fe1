/*
 * A shared function object that returns null for any item.
 */
package app.sendi.chat

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
