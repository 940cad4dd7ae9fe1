package app.sendi.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray

class AppViewModel : ViewModel() {

    private var relPartnersFromA: Set<String> = emptySet()
    private var relPartnersFromB: Set<String> = emptySet()
    private var recheckJob: Job? = null

    /** uid partner rel yang sudah (sedang) dicerminkan ke `contacts`. */
    private val relContactsSynced = mutableSetOf<String>()

    /** Upgrade entri 'belum terhubung' (uid kosong) ke entri terikat uid lewat PIN.
     *  Kalau uid-nya sudah ada di buku, entri kosong ber-PIN sama cukup dibuang. */
    internal fun upgradeUnresolvedEntry(
        pin: String, savedEntry: ContactEntry, profile: UserProfile, autoInvite: Boolean,
    ) {
        val current = myProfile?.contactBook.orEmpty()
        if (current.any { it.uid == profile.uid }) {
            // PINs match case-insensitively. Every blank-uid entry with this PIN is dropped, not
            // just the first.
            val cleaned = current.filter { !(it.uid.isBlank() && it.pin.equals(pin, ignoreCase = true)) }
            if (cleaned.size != current.size) writeBookEntries(cleaned)
            notifyUser("Kontak sudah tersimpan.")
            return
        }
        // The profile's own PIN is preferred; a blank one falls back to the PIN that was looked
        // up.
        val upgraded = ContactEntry(profile.uid, profile.pin.ifBlank { pin },
            savedEntry.savedName, savedEntry.addedAt ?: Date())
        // Hanya entri kosong pertama ber-PIN sama yang diganti; tak ada → ditambahkan.
        val idx = current.indexOfFirst { it.uid.isBlank() && it.pin.equals(pin, ignoreCase = true) }
        writeBookEntries(
            if (idx >= 0) current.mapIndexed { i, entry -> if (i == idx) upgraded else entry }
            else current + upgraded,
            onDone = { success ->
                // Undangan otomatis baru setelah simpan tercatat.
                if (success && autoInvite) sendInvite(profile.uid)
            },
        )
    }

    /** Tombol Periksa: lookup ulang PIN semua kontak yang belum terhubung. */
    fun recheckUnresolvedEntries() {
        // A second tap is ignored while the previous loop is still active.
        if (recheckJob?.isActive == true) return
        val pending = myProfile?.contactBook.orEmpty()
            .filter { it.uid.isBlank() && it.pin.isNotBlank() }
        if (pending.isEmpty()) return
        recheckJob = viewModelScope.launch {
            pending.forEach { entry ->
                recheckBookEntry(entry)
            }
        }
    }

    /** Hit terfokus 1 entri `belum terhubung`: lookup PIN-nya; kalau ditemukan →
     *  upgrade entri (tanpa undangan otomatis). */
    fun recheckBookEntry(entry: ContactEntry) {
        if (entry.uid.isNotBlank()) return
        viewModelScope.launch {
            val found = resolvePinProfile(entry.pin)
            // A PIN that resolves to the user's own uid is treated as not found.
            if (found != null && found.uid != myUid) {
                upgradeUnresolvedEntry(entry.pin, entry, found, autoInvite = false)
                notifyUser(if (iAmOfficial) "PIN ditemukan."
                    else "PIN ditemukan — kirim undangannya dari baris kontak.")
            } else {
                notifyUser("PIN masih belum terdaftar.")
            }
        }
    }

    /** Kirim undangan ke `targetUid`, kecuali ke diri sendiri, ke kontak yang sudah
     *  terhubung, atau bila undangan sebelumnya masih pending. */
    fun sendInvite(targetUid: String) {
        val me = myUid ?: return
        if (targetUid == me) { notifyUser("Ini PIN kamu sendiri."); return }
        if (targetUid in relPartners) { notifyUser("Kalian sudah menjadi kontak."); return }
        // Undangan ke PIN yang sama masih pending → jangan digandakan.
        if (outgoingInvites.any { it.toUid == targetUid && it.status == "pending" }) {
            notifyUser("Undanganmu masih menunggu persetujuan.")
            return
        }
        viewModelScope.launch {
            // myUid is read again inside the coroutine, so the write is skipped if it has become
            // null since the check.
            val uid = myUid ?: return@launch
            try {
                FirebaseFirestore.getInstance().collection("invites")
                    .document(pairIdOf(uid, targetUid))
                    .set(mapOf("fromUid" to uid, "toUid" to targetUid, "status" to "pending"))
                    .await()
                // Only the first 8 characters of the uid are shown.
                notifyUser("Undangan terkirim ke ${targetUid.take(8)}.")
            } catch (e: Exception) {
                notifyUser("Gagal kirim undangan: ${e.javaClass.simpleName} — cek koneksi/quota.")
            }
        }
    }

    /** Batalkan/buang undangan sendiri ke `targetUid` — hapus doc invites-nya. */
    fun deleteOwnInvite(targetUid: String) {
        val me = myUid ?: return
        viewModelScope.launch {
            runCatching {
                FirebaseFirestore.getInstance().collection("invites")
                    .document(pairIdOf(me, targetUid)).delete().await()
            }
        }
    }

    /** Terima undangan: pasang rel + entri buku kontak (simpan nama = label profil). */
    fun acceptInvite(invite: Invite) {
        val me = myUid ?: return
        val other = invite.fromUid.ifBlank { return }
        val profile = profiles[other]
        // Nama & addedAt dari entri yang sudah ada untuk pengundang dibawa ke entri terikat.
        val baseline = contactEntryFor(other)
        val entry = ContactEntry(
            uid = other,
            pin = profile?.pin?.ifBlank { null } ?: baseline?.pin.orEmpty(),
            savedName = baseline?.savedName?.ifBlank { null } ?: profile?.displayLabel ?: "Pengguna SendiApp",
            addedAt = baseline?.addedAt ?: Date(),
        )
        // Any existing entry for this uid is dropped before the new one is appended, which leaves
        // one bound entry per uid.
        val book = (myProfile?.contactBook.orEmpty())
            .filter { it.uid != other } + entry
        // A blank pairId falls back to the id built from both uids, the same id sendInvite uses.
        val pair = invite.pairId.ifBlank { pairIdOf(me, other) }
        viewModelScope.launch {
            runCatching {
                val db = FirebaseFirestore.getInstance()
                // The rel is written before the invite is marked accepted. Any failure makes
                // runCatching skip the remaining steps, including the book write.
                db.collection("rels").document(pair).set(Rel(pairId = pair)).await()
                db.collection("invites").document(pair)
                    .update("status", "accepted").await()
                writeBookEntries(book)
            }
            // This runs even when the writes above failed, so local invites and rels are reloaded
            // either way.
            refreshInvitesRelsNow()
        }
    }

    /** Tolak undangan: tandai status rejected. */
    fun rejectInvite(invite: Invite) {
        if (invite.pairId.isBlank()) return
        viewModelScope.launch {
            runCatching {
                FirebaseFirestore.getInstance().collection("invites").document(invite.pairId)
                    .update("status", "rejected").await()
            }
        }
    }

    /** Hapus entri buku kontak. uid kosong (entri tertunda) → cukup hapus baris lokal. */
    fun removeBookEntry(entry: ContactEntry) {
        if (entry.uid.isBlank()) {
            writeBookEntries(
                (myProfile?.contactBook.orEmpty())
                    .filter { !(it.uid.isBlank() && it.pin.equals(entry.pin, ignoreCase = true)) },
                onDone = { ok ->
                    if (!ok) notifyUser("Kontak gagal dihapus. Periksa koneksi lalu coba lagi.")
                },
            )
            return
        }
        // Undangan sendiri yang masih PENDING maupun REJECTED ikut dibatalkan.
        val state = bookEntryState(entry)
        removeContact(entry.uid)
        // An own invite that is pending or rejected is deleted after the contact is removed.
        if (state == BookEntryState.PENDING || state == BookEntryState.REJECTED) deleteOwnInvite(entry.uid)
    }

    /** `invites`: undangan & rel dimuat sekali lewat refreshInvitesRelsNow —
     *  BUKAN listener realtime. */
    private fun registerInvitesListeners() {
        viewModelScope.launch {
            refreshInvitesRelsNow()
        }
    }

    private fun registerRelsListeners() {
        // Sengaja kosong: tidak ada listener rel realtime.
    }

    private fun recomputeRelPartners() {
        // Partners from both directions are merged, and the mirror is synced on every recompute.
        relPartners = relPartnersFromA + relPartnersFromB
        syncRelContactsMirror()
    }

    /** Cermin `contacts` ← `rels` (satu arah): partner rel yang ada di buku kontak tapi
     *  belum ada di `contacts` ditambahkan ke kartu sendiri. */
    private fun syncRelContactsMirror() {
        val me = myUid ?: return
        val profile = myProfile ?: return
        val bookUids = profile.contactBook.mapTo(mutableSetOf()) { it.uid }
        // Only rel partners that also sit in the contact book count, minus those already in
        // contacts and those with a push in flight.
        val targets = (relPartners intersect bookUids) -
            profile.contacts -
            relContactsSynced
        if (targets.isEmpty()) return
        // Targets are marked before the push starts, so another recompute during the push skips
        // them instead of writing them twice.
        relContactsSynced += targets
        viewModelScope.launch {
            try {
                val ok = mutateMyCard { card ->
                    val contacts = (myProfile?.contacts ?: emptyList()).toMutableList()
                    for (uid in targets) {
                        if (uid !in contacts) contacts.add(uid)
                    }
                    card.put("contacts", JSONArray().apply { contacts.forEach { put(it) } })
                }
                // On a failed push the targets are unmarked, so the next syncRelContactsMirror
                // call retries them.
                if (!ok) relContactsSynced -= targets      // push gagal → coba lagi putaran berikut
            } catch (e: Throwable) {
                relContactsSynced -= targets
            }
        }
    }

    /** Buat/pastikan DM lokal lalu beri chatId-nya ke onReady — navigasi tetap di UI. */
    fun openDm(otherUid: String, onReady: (String) -> Unit) {
        val me = myUid ?: return
        val chatId = dmChatId(me, otherUid)
        ensureDmLocal(me, otherUid, chatId)
        onReady(chatId)
    }

    /**
     * The two uids are sorted so both sides get the same id: ("b", "a") and ("a", "b") both give
     * "a_b".
     */
    private fun dmChatId(a: String, b: String) = listOf(a, b).sorted().joinToString("_")
}
