package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.ranges.IntRange

class AppViewModel : ViewModel() {

  internal var appContext: Context? = null

  private var roomProfileUid: String? = null

  private var searchJob: Job? = null

  private var sessionPersistJob: Job? = null
  /**
   * Debounced: each call cancels the pending write, so a burst of marker updates becomes one save
   * 400 ms after the last call.
   */
  private fun persistSessionScalars() {
    val ctx = appContext ?: return
    val myUid = myUid ?: return
    sessionPersistJob?.cancel()
    sessionPersistJob = viewModelScope.launch {
      delay(400)
      // If the signed-in uid changed during the delay, skip the write so one session's data is
      // never saved under another uid.
      if (myUid != this@AppViewModel.myUid) return@launch
      ProfileStore.saveSession(ctx, myUid, ProfileStore.SessionData(
        verifiedUids,
        iAmPremium,
        HashMap(viewedStatusAt),
        officialUids,
      ))
    }
  }

  /** Waktu fetch profil terakhir per uid, dipakai sebagai TTL agar profil tak dipoll ulang terus-menerus. */
  private val profileFetchAt = HashMap<String, Long>()

  /** Pencarian di layar yang masih diminta user terakhir; cegah hasil lama menimpa yang baru. */
  private var activeSearchQuery: String? = null

  /** Batas waktu satu pencarian sebelum dianggap tidak selesai. */
  private val SEARCH_TIMEOUT_MS = 8_000L

  /** Waktu fetch penanda verifikasi per uid; TTL 3 menit. */
  private val verifiedFetchAt = HashMap<String, Long>()

  /** Waktu fetch penanda resmi per uid; diisi bersama penanda verifikasi. */
  private val officialFetchAt = HashMap<String, Long>()

  /** Waktu status terakhir dilihat per uid. */
  private val viewedStatusAt = HashMap<String, Long>()

  fun fetchProfiles(uids: Set<String>) {
    fetchVerified(uids)
    fetchOfficial(uids)
    val now = System.currentTimeMillis()
    // Profil yang sudah dimuat di-refresh tiap 3 menit; yang belum ada dicoba lagi tiap 30 detik.
    val wanted = uids.filter { uid ->
      val last = profileFetchAt[uid] ?: 0L
      if (profiles.containsKey(uid)) now - last > 180_000L
      else last == 0L || now - last > 30_000L
    }
    if (wanted.isEmpty()) return
    // Stamped before the request, so overlapping calls do not fetch the same uid twice. A failed
    // fetch keeps the stamp; a missing profile is retried after 30 s and a loaded one after 180 s.
    for (uid in wanted) profileFetchAt[uid] = now
    viewModelScope.launch {
      for (uid in wanted) {
        val json = try {
          SendiApi.getUser(uid)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          null
        } ?: continue
        val profile = toUserProfile(json, uid) ?: continue
        profiles = profiles + (uid to profile)
      }
    }
  }

  fun fetchVerified(uids: Set<String>) {
    fetchMarkers(uids)
  }

  private fun fetchMarkers(uids: Set<String>) {
    val now = System.currentTimeMillis()
    val wanted = uids.filter { uid ->
      val last = verifiedFetchAt[uid] ?: 0L
      last == 0L || now - last > 180_000L
    }
    if (wanted.isEmpty()) return
    // Both stamps are set before the launch, so fetchVerified and fetchOfficial in the same
    // fetchProfiles call reach the network only once; the second call finds nothing due.
    for (uid in wanted) {
      verifiedFetchAt[uid] = now
      officialFetchAt[uid] = now
    }
    viewModelScope.launch {
      for (uid in wanted) {
        val json = try {
          SendiApi.getUser(uid)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          null
        } ?: continue
        verifiedUids = if (json.optBoolean("verified")) verifiedUids + uid else verifiedUids - uid
        officialUids = if (json.optBoolean("official")) officialUids + uid else officialUids - uid
        // Premium is read from the same response only for the signed-in user.
        if (uid == myUid) iAmPremium = json.optBoolean("premium")
      }
      persistSessionScalars()
    }
  }

  fun fetchOfficial(uids: Set<String>) {
    fetchMarkers(uids)
  }

  fun refreshMyPremium() {
    val uid = myUid ?: return
    // Clearing both stamps bypasses the 3-minute TTL, so the markers are fetched now.
    verifiedFetchAt.remove(uid)
    officialFetchAt.remove(uid)
    fetchMarkers(setOf(uid))
  }

  fun pinWindowForTier(tier: String?): IntRange =
    if (tier == "premium_plus") IntRange(3, 5) else IntRange(6, 8)

  private fun registerRoomProfile(uid: String) {
    roomProfileUid = uid
    // Clearing the stamp forces a fresh fetch even inside the TTL.
    profileFetchAt.remove(uid)
    fetchProfiles(setOf(uid))
  }

  fun setPresence(online: Boolean) {
    if (myUid == null) return
    if (myProfile == null) return
    myProfile?.online
    viewModelScope.launch {
      try {
        mutateMyCard(mapOf("online" to online, "lastSeen" to System.currentTimeMillis()))
      } catch (_: Throwable) {
      }
    }
  }

  fun searchUsers(query: String) {
    val q = query.trim()
    // This is set before any result arrives; every later check drops results from a query the user
    // has since replaced.
    activeSearchQuery = q
    searchJob?.cancel()
    if (q.length < 2) {
      setSearchResults(emptyList())
      setSearching(false)
      return
    }
    setSearching(true)
    searchJob = viewModelScope.launch {
      var failureMessage: String? = null
      try {
        val fetched = withTimeoutOrNull(SEARCH_TIMEOUT_MS) {
          runUserSearch(q)
        }
        if (activeSearchQuery == q) {
          if (fetched == null) {
            setSearchResults(emptyList())
            failureMessage = "Pencarian tidak selesai — periksa koneksi lalu coba lagi."
          } else {
            val blocked = myProfile?.blocked ?: emptyList()
            // Removes yourself, blocked users and duplicate uids.
            setSearchResults(fetched.filter { it.uid != myUid && it.uid !in blocked }.distinctBy { it.uid })
          }
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (activeSearchQuery == q) {
          setSearchResults(emptyList())
          failureMessage = "Pencarian gagal — periksa koneksi lalu coba lagi."
        }
      } finally {
        if (activeSearchQuery == q) setSearching(false)
      }
      val msg = failureMessage
      if (msg != null && activeSearchQuery == q) notifyUser(msg)
    }
  }

  /**
   * Pencarian hanya lewat PIN: cari uid pemilik PIN, lalu muat profilnya
   * dan pastikan PIN-nya memang cocok.
   */
  private suspend fun runUserSearch(q: String): List<UserProfile> {
    val results = ArrayList<UserProfile>()
    // Example: "ab-12 3" becomes "AB123"; only 3 to 13 characters trigger a PIN lookup.
    val needle = q.uppercase().filter { it.isLetterOrDigit() }
    val pinHit = if (needle.length in 3..13) SendiApi.getPin(needle)?.optString("uid")?.takeIf { it.isNotBlank() } else null
    // Profil dimuat ulang agar PIN-nya bisa dicocokkan dengan yang dicari.
    pinHit?.let { uid ->
      val parsed = SendiApi.getUser(uid)?.let { toUserProfile(it, uid) }
      if (parsed != null && parsed.pin == needle) results.add(parsed)
    }
    return results
  }

  fun clearSearch() {
    // Running searches only use queries of 2+ characters, so none can match this value and their
    // late results are dropped.
    activeSearchQuery = ""
    searchJob?.cancel()
    setSearchResults(emptyList())
    setSearching(false)
  }

  fun nameFor(profile: UserProfile?): String {
    if (profile == null) return "Memuat…"
    // Nama yang disimpan di buku kontak sendiri didahulukan, lalu label tampilan profil.
    savedNameFor(profile.uid)?.let { return it }
    return profile.displayLabel
  }

  fun savedNameFor(uid: String): String? =
    myProfile?.contactBook?.firstOrNull { it.uid == uid }?.savedName?.takeIf { it.isNotBlank() }

}
