package app.sendi.chat

// Kirim undangan lalu segarkan daftar undangan; kegagalan di langkah mana pun
// memunculkan pesan gagal.
class SendInviteTask(private val targetUid: String, private val model: AppViewModel) {
    suspend operator fun invoke() {
        // A refresh error after the success notice also reaches the catch, so both notices can
        // appear.
        try {
            SendiApi.createInvite(targetUid)
            model.notifyUser("Undangan terkirim.")
            model.refreshInvitesRelsNow()
        } catch (_: Throwable) {
            model.notifyUser("Undangan gagal terkirim. Periksa koneksi lalu coba lagi.")
        }
    }
}
