package app.sendi.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppViewModel : ViewModel() {

    /** עותק גולמי של כרטיס המשתמש כפי שהתקבל מהשרת. */
    @Volatile private var myCardRaw: JSONObject? = null

    /** עותק גולמי של כל שיחה בענן.
     *  נטען מ-myChats; מתעדכן בכל mutateChat. */
    private val chatRawCache = mutableMapOf<String, JSONObject>()
    private var courierSweepDone = false   // סנכרון תיבת הדואר ובדיקת המעטפות שפג תוקפן רצים פעם אחת בלבד

    private suspend fun mutateChat(chatId: String, transform: (JSONObject) -> Unit): Boolean {
        val current = chatRawCache[chatId] ?: SendiApi.getChat(chatId) ?: return false
        // Edits a deep copy, so a throwing transform or putChat leaves the cached object
        // untouched.
        val next = JSONObject(current.toString())
        transform(next)
        SendiApi.putChat(chatId, next)
        // The cache changes only after putChat returns, so it never holds an unsaved edit.
        chatRawCache[chatId] = next
        val item = next.toChatItem(chatId)
        chats = chats.map { if (it.id == chatId) item else it }
        if (roomChat?.id == chatId) roomChat = item
        return true
    }

    suspend fun refreshMyProfileNow() {
        val uid = myUid ?: return
        try {
            val card = SendiApi.getUser(uid) ?: return
            myCardRaw = card
            val profile = card.toUserProfile(uid)
            // Runs before myProfile is replaced because it needs the previous profile.
            noteProfilePhotoTransition(myProfile, profile)
            myProfile = profile
            profiles = profiles + (uid to profile)
            persistProfile(profile)
            ensureContactsTrimmed(profile)
        } catch (_: Throwable) { }
    }

    suspend fun refreshChatsNow() {
        val uid = myUid ?: return
        try {
            val docs = SendiApi.myChats()
            for (doc in docs) {
                // Every returned doc is cached, including chats the membership filter drops.
                chatRawCache[doc.toChatItem().id] = doc
            }
            val server = docs.map { it.toChatItem() }
                .filter { uid in it.members }
                .sortedByDescending { it.lastAt }
            val serverIds = server.mapTo(HashSet()) { it.id }
            // שיחות שקיימות רק מקומית נשמרות לצד רשימת השרת
            val localOnly = chats.filter { it.id !in serverIds }
            chats = (localOnly + server).sortedByDescending { it.lastAt }
            chatsLoaded = true
            // מסמנים מסירה בשיחות עם הודעות שלא נקראו שעוד לא סומנו כנמסרו אחרי ההודעה האחרונה
            for (chat in server) {
                val lastAt = chat.lastAt
                if (chat.myUnread(uid) > 0L && lastAt != null) {
                    val delivered = chat.deliveredAt[uid]
                    // Skip when delivery is at or after the last message, e.g. deliveredAt 12:05
                    // with lastAt 12:00.
                    if (delivered != null && !delivered.before(lastAt)) continue
                    viewModelScope.launch {
                        try {
                            mutateChat(chat.id, mapOf("deliveredAt.$uid" to System.currentTimeMillis()))
                        } catch (_: Throwable) { }
                    }
                }
            }
            if (!courierSweepDone) {
                // Set before launching so later refreshes never start a second sweep, even while
                // this one runs or after it fails.
                courierSweepDone = true
                viewModelScope.launch {
                    syncInboxNow()
                    checkExpiredEnvelopes()
                }
            }
            // A set, so each member is fetched once; my own uid is excluded.
            fetchProfiles(server.flatMap { it.members }.toSet() - uid)
        } catch (_: Throwable) { }
    }
}
