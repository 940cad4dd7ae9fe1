package app.sendi.chat

/** Deletes the user's own invite and refreshes; failures are ignored. */
internal suspend fun AppViewModel.deleteOwnInviteFlow(uid: String, targetUid: String) {
    // The refresh runs only after a successful delete; a failed delete returns silently.
    try { SendiApi.deleteInvite(pairIdOf(uid, targetUid)) } catch (_: Throwable) { return }
    try { refreshInvitesRelsNow() } catch (_: Throwable) {}
}
