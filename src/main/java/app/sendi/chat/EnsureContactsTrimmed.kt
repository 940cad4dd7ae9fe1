/*
 * Rewrites the user's card so its contacts list keeps only uids found in bookUids, preserving
 * their order.
 */
package app.sendi.chat

import org.json.JSONArray

internal suspend fun ensureContactsTrimmed(profile: app.sendi.chat.UserProfile, model: app.sendi.chat.AppViewModel, bookUids: Set<String>) {
    try {
        val pruned = profile.contacts.filter { it in bookUids }
        val ok = model.mutateMyCard { it.put("contacts", JSONArray(pruned)) }
        // A false result or any Exception clears contactsTrimStarted; on success the flag is left
        // as it was.
        if (!ok) model.contactsTrimStarted = false
    } catch (_: Exception) { model.contactsTrimStarted = false }
}
