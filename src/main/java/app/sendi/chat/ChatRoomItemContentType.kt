package app.sendi.chat

/** Memetakan index ke `contentType` item di posisi itu. */
internal class ChatRoomItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws instead of returning null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
