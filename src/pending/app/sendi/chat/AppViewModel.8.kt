package app.sendi.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppViewModel : ViewModel() {

    // ---- PIN ---------------------------------------------------------

    fun changeCustomPin(rawPin: String, onResult: (String?) -> Unit) {
        // Without a signed-in uid this returns without calling onResult.
        if (myUid == null) return
        // Normalizes before validation, e.g. " ab-12c " becomes "AB12C".
        val pin = rawPin.trim().uppercase()
            .filter { it.isLetterOrDigit() }
        if (!isValidPinFormat(pin)) {
            onResult("PIN harus 3–8 karakter: huruf besar dan angka (tanpa 0, O, 1, dan I).")
            return
        }
        if (pin in effectiveReservedWords()) {
            onResult("PIN itu tidak tersedia. Coba kombinasi lain.")
            return
        }
        // Rejects an unchanged PIN locally, before any network call.
        if (pin == myProfile?.pin) {
            onResult("Itu PIN Sendi kamu saat ini.")
            return
        }
        viewModelScope.launch {
            try {
                // Check again against the freshly loaded reserved-word list.
                loadWordsConfigIfNeeded()
                // The reserved list may change once loaded, so the earlier check alone is not
                // final.
                if (pin in effectiveReservedWords()) {
                    onResult("PIN itu tidak tersedia. Coba kombinasi lain."); return@launch
                }
                SendiApi.claimPin(pin)
                refreshMyProfileNow() // pull the updated card with the new PIN
                onResult(null)
            } catch (e: RestException) {
                onResult(e.message ?: "PIN itu tidak tersedia. Coba kombinasi lain.")
            } catch (e: Exception) {
                onResult("Gagal mengganti PIN. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    // ---- PIN migration ------------------------------------------------

    internal var contactsTrimStarted = false

    private fun ensurePinMigrated(profile: UserProfile) { }

    // Starts a one-time trim when `contacts` holds UIDs missing from `contactBook`.
    private fun ensureContactsTrimmed(profile: UserProfile) {
        if (myUid == null) return
        if (contactsTrimStarted) return
        val book = profile.contactBook.map { it.uid }.toSet()
        if (profile.contacts.all { it in book }) return
        // Set before launching, so profile updates arriving while the trim is in flight do not
        // start a second write.
        contactsTrimStarted = true
        viewModelScope.launch {
            mutateMyCard(mapOf("contacts" to profile.contacts.filter { it in book }))
        }
    }

    // ---- Onboarding ---------------------------------------------------

    fun completeOnboarding(displayName: String, phoneRaw: String, photoB64: String?, onError: (String?) -> Unit) {
        val uid = myUid ?: return
        if (displayName.isBlank()) { onError("Nama tidak boleh kosong."); return }
        val phone = normalizePhone(phoneRaw)
        if (phone == null) {
            // Blank input gets its own message, separate from a malformed number.
            onError(if (phoneRaw.isBlank()) "Nomor HP wajib diisi untuk menyelesaikan pendaftaran." else "Nomor HP tidak valid. Gunakan format 08… atau +62…"); return
        }
        authBusy = true
        viewModelScope.launch {
            try {
                mutateMyCard(
                    mapOf(
                        "uid" to uid,
                        "displayName" to displayName.trim(),
                        "phone" to phone,
                        "thumb" to photoB64,
                    )
                )
                // authBusy is cleared on both the success and failure paths.
                authBusy = false
                onError(null)
            } catch (e: Exception) {
                authBusy = false
                onError("Gagal menyimpan profil. Periksa koneksi lalu coba lagi.")
            }
        }
    }

    // ---- Write helpers ----------------------------------------------

    // Raw snapshots of the last-fetched user / chat documents. mutateMyCard
    // and mutateChat patch ONLY the requested fields on a copy of the cached
    // snapshot and write the WHOLE document back.
    @kotlin.jvm.Volatile internal var myCardRaw: JSONObject? = null
    internal val chatRawCache: MutableMap<String, JSONObject> = mutableMapOf()

    // Assigns a dotted key path into the snapshot, walking intermediate
    // objects and creating new ones (empty {}, never null) if absent. A null
    // value writes a literal JSON null at the leaf.
    internal fun JSONObject.setPath(path: String, value: Any?) {
        val parts = path.split(".")
        var node = this
        for (i in 0 until parts.size - 1) {
            // optJSONObject also yields null for a non-object value, so an existing string or
            // number at an intermediate key is replaced by a new {}.
            node = node.optJSONObject(parts[i]) ?: JSONObject().also { node.put(parts[i], it) }
        }
        // org.json drops the key when put is given a plain null; JSONObject.NULL keeps it as an
        // explicit null.
        node.put(parts.last(), if (value == null) JSONObject.NULL else jsonValue(value))
    }

    // mutateMyCard: patch field paths onto the cached user snapshot and
    // PUT the full document back. Fetches it once if the cache is empty.
    // Returns whether the PUT was issued.
    private suspend fun mutateMyCard(fields: Map<String, Any?>): Boolean {
        val uid = myUid ?: return false
        val snap = myCardRaw ?: (SendiApi.getUser(uid)) ?: return false
        // Copy the cached snapshot so a failed PUT leaves myCardRaw untouched; the cache is
        // replaced only after putUser returns.
        val data = JSONObject(snap.toString())
        for ((path, value) in fields) data.setPath(path, value)
        SendiApi.putUser(uid, data)
        myCardRaw = data
        val new = data.toUserProfile(uid)
        noteProfilePhotoTransition(myProfile, new)
        myProfile = new
        profiles = profiles + (uid to new)
        persistProfile(new)
        return true
    }
    private suspend fun mutateMyCard(transform: (JSONObject) -> Unit): Boolean {
        // Variant that lets the caller edit the copied document directly
        // before the same whole-document write.
        val uid = myUid ?: return false
        val snap = myCardRaw ?: (SendiApi.getUser(uid)) ?: return false
        val data = JSONObject(snap.toString())
        transform(data)
        SendiApi.putUser(uid, data)
        myCardRaw = data
        val new = data.toUserProfile(uid)
        noteProfilePhotoTransition(myProfile, new)
        myProfile = new
        profiles = profiles + (uid to new)
        persistProfile(new)
        return true
    }

    // mutateChat: same read-cached-snapshot -> patch -> whole-doc PUT
    // pattern for a chat document.
    private suspend fun mutateChat(chatId: String, fields: Map<String, Any?>): Boolean {
        val snap = chatRawCache[chatId] ?: (SendiApi.getChat(chatId)) ?: return false
        // Same copy-then-cache order as mutateMyCard: chatRawCache changes only after putChat
        // succeeds.
        val data = JSONObject(snap.toString())
        for ((path, value) in fields) data.setPath(path, value)
        SendiApi.putChat(chatId, data)
        chatRawCache[chatId] = data
        val updated = data.toChatItem(chatId)
        // Replaces only a chat already in the list; a chat not present is not added.
        chats = chats.map { if (it.id == chatId) updated else it }
        if (roomChat?.id == chatId) roomChat = updated
        return true
    }

}
