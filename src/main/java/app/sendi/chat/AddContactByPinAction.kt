package app.sendi.chat

/**
 * Resolusi PIN untuk kontak yang baru ditambahkan:
 * null → kontak tetap tersimpan, PIN belum terdaftar;
 * uid sendiri → entri dihapus;
 * selain itu → entri di-upgrade dengan profil hasil resolusi.
 */
internal class AddContactByPinAction(
    private val viewModel: AppViewModel,
    private val pin: String,
    private val uid: String,
    private val entry: ContactEntry,
) {
    suspend fun execute() {
        val up = viewModel.resolvePinProfile(pin)

        // An unregistered PIN leaves the new entry saved as is, with no upgrade or removal.
        if (up == null) {
            viewModel.notifyUser("Kontak disimpan — PIN belum terdaftar.")
            return
        }

        // PIN milik sendiri: buang entri yang barusan ditambahkan.
        if (up.uid == uid) {
            viewModel.removeBookEntry(entry)
            viewModel.notifyUser("Ini PIN kamu sendiri.")
            return
        }
        // Official accounts upgrade the entry without inviting.
        viewModel.upgradeUnresolvedEntry(pin, entry, up, !viewModel.iAmOfficial)
    }
}
