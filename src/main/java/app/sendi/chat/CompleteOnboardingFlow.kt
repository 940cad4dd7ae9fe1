package app.sendi.chat

import java.util.concurrent.CancellationException

/** Finalize a new account: create the REST profile (a 409 is tolerated), load our
 *  card, persist the chosen avatar, then drop into the app. A failure clears the
 *  busy flag and is reported through [onError] so the user can retry. */
internal suspend fun AppViewModel.completeOnboardingFlow(
    displayName: String,
    e164: String,
    uid: String,
    photoB64: String?,
    onError: (String) -> Unit,
) {
    try {
        try {
            SendiApi.register(displayName.trim().take(AppViewModel.MAX_NAME_CHARS), e164)
        } catch (e: RestException) {
            // A 409 is treated as an already existing profile; any other status falls through to
            // the generic error handler below.
            if (e.status != 409) throw e
        }
        // A null card skips profile setup, but onboarding still finishes.
        SendiApi.getUser(uid)?.let { card ->
            myCardRaw = card
            val capped = photoB64?.let { normalizeProfilePhotoB64(it) }.orEmpty()
            if (capped.isNotBlank()) mutateMyCard { c -> c.put("photoB64", capped) }
            myCardRaw?.let { myProfile = it.toUserProfile(uid) }
        }
        authBusy = false
        startSession()
        phase = AuthPhase.READY
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine is not reported as a save failure.
        throw e
    } catch (e: Exception) {
        authBusy = false
        onError("Gagal menyimpan profil. Periksa koneksi lalu coba lagi.")
    }
}
