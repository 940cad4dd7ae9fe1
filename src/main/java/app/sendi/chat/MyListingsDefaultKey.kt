/*
 * Key function that ignores its argument and returns null for every value.
 */
package app.sendi.chat

private object MyListingsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
