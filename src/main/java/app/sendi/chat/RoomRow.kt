package app.sendi.chat

/** Baris yang dirender ruang chat: pesan, baris antrean kirim, atau separator. */
sealed interface RoomRow {
    /**
     * sending defaults to false; only rows built with it set are marked as in flight.
     */
    data class Msg(
        val message: MessageItem,
        val topGapDp: Int,
        val showSenderName: Boolean,
        val sending: Boolean = false, // sedang dikirim
    ) : RoomRow
    data class Outbox(val pending: PendingSend) : RoomRow
    data class Separator(val label: String) : RoomRow
}
