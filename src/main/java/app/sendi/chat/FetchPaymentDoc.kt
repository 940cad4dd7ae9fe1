package app.sendi.chat

import org.json.JSONObject

/** Fetches the "payment" config document. */
suspend fun fetchPaymentDoc(): JSONObject = SendiApi.config("payment")
