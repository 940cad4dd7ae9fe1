package app.sendi.chat

/**
 * محاولة إرسال متفائلة لم تُؤكَّد بعد.
 */
data class PendingSend(
    val id: String,
    val chatId: String,
    val text: String = "",
    val imgB64: String? = null,
    val thumbB64: String? = null,
    /** STATE_SENDING | STATE_FAILED | STATE_EXPIRED */
    val state: String = STATE_SENDING,
    val createdAtMillis: Long = 0L,
    val replyToId: String? = null,
    val replyToSenderId: String = "",
    val replyToThumbB64: String? = null,
) {
    /** نصية ما لم تحمل صورة. */
    fun isText(): Boolean = imgB64 == null

    /**
     * state holds one of these strings; every send starts as sending unless another state is
     * passed in.
     */
    companion object {
        const val STATE_SENDING = "sending"
        const val STATE_FAILED = "failed"
        const val STATE_EXPIRED = "expired"
    }
}
