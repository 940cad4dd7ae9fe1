/*
 * Gets the "words" document from SendiApi.config and returns its JSON as it comes.
 */
package app.sendi.chat

import org.json.JSONObject

internal suspend fun AppViewModel.fetchWordsDoc(): JSONObject? =
    SendiApi.config("words")
