package app.sendi.chat

import org.json.JSONObject

/** Fetches the "texts" config document. */
suspend fun fetchTextsDoc(): JSONObject = SendiApi.config("texts")
