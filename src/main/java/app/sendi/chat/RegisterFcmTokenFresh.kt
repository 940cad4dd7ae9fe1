package app.sendi.chat

/**
 * Errors are dropped, so a failed registration never reaches the caller.
 */
suspend fun registerFcmTokenFresh(fresh: String) {
    try { SendiApi.registerDevice(fresh) } catch (_: Throwable) { /* best-effort */ }
}
