package app.sendi.chat

/** `contentType` default untuk items(): selalu null. */
private object ChatRoomItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null puts every item into one shared content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
