package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file is an excerpt of the AppViewModel class. It holds the group-leaving, profile photo
// and profile update logic and the REST envelope type. The other parts of the class are declared
// elsewhere and are used here:
//   val myUid: String?
//   val myProfile: UserProfile?
//   val chats: List<ChatItem>
//   val roomChat: ChatItem?
//   suspend fun mutateChat(chatId: String, fields: Map<String, Any?>): Boolean
//   suspend fun mutateChat(chatId: String, transform: (JSONObject) -> Unit): Boolean
//   suspend fun mutateMyCard(fields: Map<String, Any?>): Boolean
//   suspend fun mutateMyCard(transform: (JSONObject) -> Unit): Boolean
//   fun removeGroupMember(chatId: String, otherUid: String)
class AppViewModel : ViewModel() {
    private var appContext: Context? = null

    fun leaveGroup(chatId: String) {
        val uid = myUid ?: return
        // The open room is checked only when the chat list has no match. If neither matches, the
        // member is simply removed.
        val chat = chats.firstOrNull { it.id == chatId } ?: roomChat?.takeIf { it.id == chatId }
        if (chat != null && chat.admins.contains(uid)) {
            val remainingAdmins = chat.admins.filter { it != uid }
            val remainingMembers = chat.members.filter { it != uid }
            // The last admin is leaving: hand the group to the first remaining member.
            // A plain removal is only used if that update fails.
            if (remainingAdmins.isEmpty() && remainingMembers.isNotEmpty()) {
                viewModelScope.launch {
                    try {
                        // Only a thrown error falls back to the plain removal. The Boolean result
                        // is not looked at.
                        mutateChat(
                            chatId,
                            mapOf(
                                "members" to remainingMembers,
                                "admins" to listOf(remainingMembers.first())
                            )
                        )
                    } catch (e: Throwable) {
                        removeGroupMember(chatId, uid)
                    }
                }
                // Returning here keeps the removal below from also running while the handover is
                // in flight.
                return
            }
        }
        removeGroupMember(chatId, uid)
    }

    fun updateProfilePhoto(newB64: String, onResult: (Boolean) -> Unit) {
        if (myUid == null) {
            onResult(false)
            return
        }
        // Captured before the launch, so the photo noted is the one shown when the change was
        // requested.
        val oldB64 = myProfile?.photoB64
        viewModelScope.launch {
            // Errors become false so onResult is always called exactly once.
            val ok = try {
                mutateMyCard(mapOf("photoB64" to newB64))
            } catch (e: Throwable) {
                false
            }
            // History is written only after a successful update that really changes the photo.
            // Re-sending the same image records nothing.
            if (ok && !oldB64.isNullOrBlank() && oldB64 != newB64) {
                // Without a context the history entry is skipped, but the update still counts as
                // success.
                appContext?.let { context ->
                    viewModelScope.launch { PhotoHistory.note(context, oldB64) }
                }
            }
            // The history write runs in its own coroutine, so the result is not delayed by it.
            onResult(ok)
        }
    }

    fun deleteProfilePhoto(onResult: (Boolean) -> Unit) {
        if (myUid == null) {
            onResult(false)
            return
        }
        val oldB64 = myProfile?.photoB64
        viewModelScope.launch {
            val ok = try {
                mutateMyCard { card -> card.remove("photoB64") }
            } catch (e: Throwable) {
                false
            }
            if (ok && !oldB64.isNullOrBlank()) {
                appContext?.let { context ->
                    viewModelScope.launch { PhotoHistory.note(context, oldB64) }
                }
            }
            onResult(ok)
        }
    }

    /** Records the previous photo when a profile update replaces a non-blank photo with another one. */
    private fun noteProfilePhotoTransition(old: UserProfile?, profile: UserProfile) {
        val oldB64 = old?.photoB64
        if (!oldB64.isNullOrBlank() && oldB64 != profile.photoB64) {
            val ctx = appContext ?: return
            viewModelScope.launch { PhotoHistory.note(ctx, oldB64) }
        }
    }

    fun updateMyProfile(fields: Map<String, Any?>) {
        if (myUid == null) return
        // Display name and about text are trimmed and capped in length.
        val capped = fields.mapValues { (key, value) ->
            when (key) {
                "displayName" -> (value as? String)?.trim()?.take(60) ?: value
                "about" -> (value as? String)?.trim()?.take(140) ?: value
                else -> value
            }
        }
        viewModelScope.launch {
            try {
                mutateMyCard(capped.mapValues { it.value })
            } catch (e: Throwable) {
                // Failures are ignored.
            }
        }
    }

    companion object

    private data class RestEnvelope(
        val envId: String, val chatId: String, val senderId: String,
        val recipients: List<String>, val body: JSONObject,
        val createdAt: Date?, val ackedBy: MutableSet<String>
    )
}
