/*
 * Uploads the raw chat object under chatId; any thrown error is ignored.
 */
package app.sendi.chat

import org.json.JSONObject

internal suspend fun putDmChat(chatId: String, raw: JSONObject) {
    try { SendiApi.putChat(chatId, raw) } catch (_: Throwable) {}
}
