package app.sendi.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel : ViewModel() {

    private val SEARCH_TIMEOUT_MS: Long

    // ===== Buku kontak internal =====

    fun contactEntryFor(uid: String): ContactEntry? =
        myProfile?.contactBook?.firstOrNull { it.uid == uid }

    @Suppress("UNCHECKED_CAST")
    private fun bookMapsOf(book: List<ContactEntry>): List<Map<String, Any?>> =
        book.map {
            mapOf(
                "uid" to it.uid, "pin" to it.pin,
                "savedName" to it.savedName, "addedAt" to (it.addedAt ?: Date())
            )
        }

    @Suppress("UNCHECKED_CAST")
    private fun bookJsonOf(book: List<ContactEntry>): JSONArray {
        val arr = JSONArray()
        // addedAt is stored as epoch milliseconds, and a missing value becomes the current time.
        book.forEach { arr.put(JSONObject()
            .put("uid", it.uid).put("pin", it.pin)
            .put("savedName", it.savedName).put("addedAt", (it.addedAt ?: Date()).time)) }
        return arr
    }

    private fun writeBookEntries(
        book: List<ContactEntry>, unionUid: String? = null, removeUid: String? = null,
        onDone: (Boolean) -> Unit = {}
    ) {
        // Without a uid, the callback gets false at once and nothing is written.
        myUid ?: return onDone(false)
        viewModelScope.launch {
            val ok = try {
                mutateMyCard { card ->
                    card.put("contactBook", bookJsonOf(book))
                    // daftar contacts ikut disinkronkan dengan buku kontak:
                    val sync = (myProfile?.contacts ?: emptyList()).toMutableList()
                    // The uid is added only if absent, while removal drops every copy.
                    if (unionUid != null && unionUid !in sync) sync.add(unionUid)
                    if (removeUid != null) sync.removeAll { it == removeUid }
                    val arr = JSONArray(); sync.forEach { arr.put(it) }
                    card.put("contacts", arr)
                }
            } catch (e: Throwable) { false }
            onDone(ok)
        }
    }

    fun upsertContact(
        contactUid: String, pin: String, savedName: String, onDone: () -> Unit = {}
    ) {
        val name = savedName.trim().take(60)
        if (name.isBlank()) { notifyUser("Nama kontak tidak boleh kosong."); return }
        val prev = contactEntryFor(contactUid)
        // pin kosong: pakai pin entri lama bila ada, selain itu tetap kosong.
        val entry = ContactEntry(
            uid = contactUid,
            pin = pin.ifBlank { prev?.pin ?: "" },
            savedName = name, addedAt = prev?.addedAt ?: Date()
        )
        val liveBook = myProfile?.contactBook ?: emptyList()
        // Drops any existing entry for this uid and appends the new one, so the book holds one
        // entry per uid and an edited contact moves to the end.
        val book = liveBook.filter { it.uid != contactUid } + entry
        writeBookEntries(book, unionUid = contactUid) { ok ->
            if (ok) onDone() else notifyUser("Kontak gagal disimpan. Periksa koneksi lalu coba lagi.")
        }
    }

    fun removeContact(contactUid: String) {
        val liveBook = myProfile?.contactBook ?: emptyList()
        val book = liveBook.filter { it.uid != contactUid }
        writeBookEntries(book, removeUid = contactUid) { ok ->
            if (!ok) notifyUser("Kontak gagal dihapus. Periksa koneksi lalu coba lagi.")
        }
    }

    /**
     * Status undangan satu entri buku kontak. Uid yang sudah
     * terhubung (relPartners/official) → ACCEPTED; filter outgoing invite per uid
     * (bukan seluruh daftar keluar). Entri tanpa uid → UNRESOLVED.
     */
    fun bookEntryState(entry: ContactEntry): BookEntryState {
        if (entry.uid.isBlank()) return BookEntryState.UNRESOLVED
        // When iAmOfficial is true, every entry with a non-blank uid is ACCEPTED.
        if (entry.uid in relPartners || iAmOfficial) return BookEntryState.ACCEPTED
        val mine = outgoingInvites.filter { it.toUid == entry.uid }
        return when {
            // Pending outranks rejected when the same uid has invites in both states.
            mine.any { it.status == "pending" } -> BookEntryState.PENDING
            mine.any { it.status == "rejected" } -> BookEntryState.REJECTED
            else -> BookEntryState.NOT_INVITED
        }
    }

    /**
     * Entri buku kontak yang bisa dipilih sebagai tujuan pesan: resolved & bukan
     * diblokir, DAN benar-benar terhubung (partner relasi aktif / official).
     */
    fun acceptedBookEntries(): List<ContactEntry> {
        val blocked = myProfile?.blocked ?: emptyList()
        // distinctBy keeps the first entry for each uid.
        return (myProfile?.contactBook ?: emptyList())
            .filter { it.uid.isNotBlank() && it.uid !in blocked &&
                (it.uid in relPartners || iAmOfficial) }
            .distinctBy { it.uid }
    }

    /**
     * Resolve PIN → profil: hasil pertama dari pencarian pengguna. Query
     * dibungkus timeout; timeout atau galat menghasilkan null.
     */
    internal suspend fun resolvePinProfile(pin: String): UserProfile? = try {
        // A timeout yields null and so does an empty result; cancellation is rethrown instead of
        // being turned into null.
        withTimeoutOrNull(SEARCH_TIMEOUT_MS) { runUserSearch(pin) }?.firstOrNull()
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { null }

    /**
     * Tambah kontak baru dengan nama + PIN. Kontak disimpan
     * dulu tanpa uid, lalu PIN di-resolve di latar.
     */
    fun addContactByPin(rawName: String, rawPin: String) {
        val uid = myUid ?: return
        val name = rawName.trim().take(60)
        // For example, " ab-12 " becomes "AB12", and the 3–8 length check applies to that filtered
        // result.
        val pin = rawPin.trim().uppercase().filter { it.isLetterOrDigit() }
        if (name.isBlank()) { notifyUser("Nama kontak tidak boleh kosong."); return }
        if (pin.length !in 3..8) { notifyUser("PIN Sendi terdiri dari 3–8 karakter."); return }
        // This check is skipped when my own pin is blank.
        if (!myProfile?.pin.isNullOrBlank() && pin.equals(myProfile?.pin, ignoreCase = true)) {
            notifyUser("Ini PIN kamu sendiri."); return
        }
        val book = myProfile?.contactBook ?: emptyList()
        // Entries with a blank pin are never treated as duplicates.
        if (book.any { !it.pin.isNullOrBlank() && it.pin.equals(pin, ignoreCase = true) }) {
            notifyUser("PIN ini sudah ada di kontakmu."); return
        }

        // The uid is left empty, so bookEntryState reports UNRESOLVED until saveContactByPin fills
        // it in.
        val entry = ContactEntry("", pin, name, Date())
        writeBookEntries(book + entry) { ok ->
            if (!ok) { notifyUser("Kontak gagal disimpan. Periksa koneksi lalu coba lagi."); return@writeBookEntries }
            // Resolution starts only after the entry has been written, so a failed save never
            // triggers a lookup.
            viewModelScope.launch { saveContactByPin(pin, uid, entry) }
        }
    }

}
