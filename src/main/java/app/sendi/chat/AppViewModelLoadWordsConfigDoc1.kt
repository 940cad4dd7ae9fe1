package app.sendi.chat

import org.json.JSONObject

/**
 * Fetches the "words" config document, and the result can be null.
 */
internal suspend fun AppViewModel.loadWordsConfigDoc1(): JSONObject? =
    SendiApi.config("words")
