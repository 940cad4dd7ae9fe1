package app.sendi.chat

/**
 * Any error, including coroutine cancellation, is swallowed, so this never throws.
 */
suspend fun registerFcmTokenStored(stored: String) {
    try {
        SendiApi.registerDevice(stored)
    } catch (_: Throwable) { /* best-effort */ }
}
