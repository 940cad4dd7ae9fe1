package app.sendi.chat

/**
 * Terima undangan: decideInvite(pair, true), lalu tulis entri buku kontak, segarkan
 * undangan/relasi, dan beri tahu pengguna. Error apa pun → pesan gagal.
 */
internal class AcceptInviteAction(
    private val pair: String,
    private val viewModel: AppViewModel,
    private val book: List<ContactEntry>,
    private val other: String,
) : () -> Unit {
    private var invite: Invite? = null

    // Terima undangan masuk.
    constructor(vm: AppViewModel, invite: Invite) : this(invite.pairId, vm, emptyList(), invite.fromUid) {
        this.invite = invite
    }

    /**
     * Steps run in order, so nothing is written if decideInvite throws. A later failure still
     * shows the failure message, even after the invite was accepted.
     */
    suspend fun execute() {
        try {
            SendiApi.decideInvite(pair, true)
            viewModel.writeBookEntries(book, other)
            viewModel.refreshInvitesRelsNow()
            viewModel.notifyUser("Undangan diterima — kalian sekarang kontak.")
        } catch (_: Throwable) {
            viewModel.notifyUser("Gagal menerima undangan. Periksa koneksi lalu coba lagi.")
        }
    }

    /**
     * Keeps the invite so a no-argument click callback can accept it.
     */
    override fun invoke() {
        invite?.let { viewModel.acceptInvite(it) }
    }
}
