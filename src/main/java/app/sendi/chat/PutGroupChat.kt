/*
 * Uploads group chat JSON through the API; any failure only notifies the user.
 */
package app.sendi.chat

import org.json.JSONObject

internal suspend fun AppViewModel.putGroupChat(chatId: String, raw: JSONObject?) {
    try {
        // A null raw throws here too and ends in the same notice.
        SendiApi.putChat(chatId, raw!!)
    } catch (e: Throwable) {
        notifyUser("Grup gagal dibuat. Periksa koneksi lalu coba lagi.")
    }
}
