package app.sendi.chat

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Another user of the stub server, driven over HTTP with its own session so that the app's
 * SendiApi session (the user on screen) stays untouched.
 */
class Peer(private val url: String, email: String, name: String) {
    private var token: String? = null
    val uid: String

    init {
        val o = JSONObject(call("POST", "/auth/google", JSONObject().put("idToken", "stub-id:$email")))
        uid = o.getString("uid")
        token = o.getString("token")
        if (JSONObject(call("GET", "/markers/$uid", ok404 = true)).has("error"))
            call("POST", "/register", JSONObject().put("displayName", name).put("phone", "+6281100000"))
    }

    fun card(of: String = uid) = JSONObject(call("GET", "/users/$of"))
    fun edit(change: (JSONObject) -> Unit) { call("PUT", "/users/$uid", card().also(change)) }

    /** Each side gets the other in its contacts and contact book, as an accepted invite leaves them. */
    fun befriend(other: Peer) {
        for ((a, b) in listOf(this to other, other to this)) a.edit { c ->
            c.put("contacts", (c.optJSONArray("contacts") ?: JSONArray()).put(b.uid))
            c.put("contactBook", (c.optJSONArray("contactBook") ?: JSONArray()).put(JSONObject().put("uid", b.uid)
                .put("pin", b.card().optString("pin")).put("savedName", "").put("addedAt", System.currentTimeMillis())))
        }
    }

    fun bodies(): List<JSONObject> = JSONArray(call("GET", "/envelopes")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("body") } }
    fun send(chatId: String, to: String, body: JSONObject) {
        call("POST", "/envelopes", JSONObject().put("chatId", chatId).put("recipients", JSONArray().put(to)).put("body", body))
    }

    fun call(method: String, path: String, body: JSONObject? = null, ok404: Boolean = false): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
        check(code < 400 || (code == 404 && ok404)) { "$method $path: $code $text" }
        return text
    }
}

/** The user on screen, already registered on the server, signs in and lands on Home. */
fun AndroidComposeTestRule<*, *>.signInToHome() {
    waitForText("Masuk dengan Google")
    signInWithGoogle(activity)
    waitForText("Pengaturan")
}
