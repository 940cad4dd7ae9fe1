package app.sendi.chat

import android.content.Context
import android.widget.Toast

// Tap pada entri buku kontak, per status:
//   ACCEPTED    → buka chat
//   PENDING     → "menunggu persetujuan"
//   REJECTED    → dijelaskan: kirim ulang atau hapus kontaknya
//   NOT_INVITED → ajakan kirim undangan
//   UNRESOLVED  → cek ulang entri
internal class BookEntryClickAction(
    private val state: BookEntryState,
    private val entry: ContactEntry,
    private val context: Context,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        when (state) {
            // Only ACCEPTED entries open a chat; the other states never do.
            BookEntryState.ACCEPTED -> kontakOpenChat(vm, entry.uid)
            BookEntryState.PENDING ->
                Toast.makeText(context, "Undanganmu masih menunggu persetujuan.", Toast.LENGTH_SHORT)
                    .show()
            // Only a hint is shown here; nothing is resent or removed.
            BookEntryState.REJECTED ->
                Toast.makeText(
                    context,
                    "Undangan ditolak — kirim ulang atau hapus kontaknya.",
                    Toast.LENGTH_SHORT,
                ).show()
            BookEntryState.NOT_INVITED ->
                Toast.makeText(context, "Kirim undangan dulu — chat terbuka setelah diterima.", Toast.LENGTH_SHORT)
                    .show()
            // UNRESOLVED is the only non-accepted state that calls the view model instead of
            // showing a toast.
            BookEntryState.UNRESOLVED -> vm.recheckBookEntry(entry)
        }
    }
}
