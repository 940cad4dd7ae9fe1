package app.sendi.chat

import org.json.JSONObject

/** Fetches the "app" config document. */
suspend fun fetchAppDoc(): JSONObject = SendiApi.config("app")
