package app.sendi.chat

import org.json.JSONObject

// Memuat data user dari server untuk dipakai routeAfterSignIn().
class UserCardLoader(private val uid: String) {
    /**
     * Returns whatever SendiApi.getUser gives, null included, with no retry or fallback.
     */
    suspend operator fun invoke(): JSONObject? = SendiApi.getUser(uid)
}
