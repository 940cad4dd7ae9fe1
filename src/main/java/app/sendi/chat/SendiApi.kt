package app.sendi.chat

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Klien REST server chat Sendi. Sesi (uid, email, token) disimpan di SharedPreferences "sendi_session". */
object SendiApi {
    private var ctx: Context? = null

    /** Alamat server chat; disimpan di "sendi_settings" / "api_base_url". */
    var baseUrl: String = "http://127.0.0.1:8790"
        set(v) {
            field = v
            ctx?.getSharedPreferences("sendi_settings", 0)?.edit()?.putString("api_base_url", v)?.apply()
        }

    var uid: String? = null
        private set
    var email: String? = null
        private set
    internal var token: String? = null
        private set

    val hasSession: Boolean get() = uid != null && token != null

    fun attach(c: Context) {
        ctx = c.applicationContext
        c.getSharedPreferences("sendi_settings", 0).getString("api_base_url", null)?.let { baseUrl = it }
        val p = c.getSharedPreferences("sendi_session", 0)
        uid = p.getString("uid", null)
        email = p.getString("email", null)
        token = p.getString("token", null)
    }

    private fun save(c: Context) {
        ctx = c.applicationContext
        c.getSharedPreferences("sendi_session", 0).edit()
            .putString("uid", uid).putString("email", email).putString("token", token).apply()
    }

    suspend fun authGoogle(c: Context, idToken: String) {
        val o = JSONObject(call("POST", "/auth/google", JSONObject().put("idToken", idToken))!!)
        uid = o.getString("uid")
        email = o.optString("email").ifBlank { null }
        token = o.getString("token")
        save(c)
    }

    fun noteEmail(c: Context, email: String?) {
        if (email.isNullOrBlank()) return
        this.email = email
        save(c)
    }

    fun clearSession(c: Context) {
        uid = null; email = null; token = null
        c.getSharedPreferences("sendi_session", 0).edit().clear().apply()
    }

    suspend fun register(displayName: String, e164: String) {
        call("POST", "/register", JSONObject().put("displayName", displayName).put("phone", e164))
    }

    suspend fun fetchAppConfig(): JSONObject = config("app")
    suspend fun config(name: String): JSONObject = JSONObject(call("GET", "/config/${enc(name)}")!!)

    suspend fun getUser(uid: String): JSONObject? = call("GET", "/users/${enc(uid)}", nullOn404 = true)?.let(::JSONObject)
    suspend fun putUser(uid: String, data: JSONObject) { call("PUT", "/users/${enc(uid)}", data) }

    suspend fun usersBatch(uids: Collection<String>): Map<String, JSONObject> {
        val o = JSONObject(call("POST", "/users/batch", JSONObject().put("uids", JSONArray(uids)))!!)
        return o.keys().asSequence().associateWith { o.getJSONObject(it) }
    }

    suspend fun markers(uid: String): JSONObject? = call("GET", "/markers/${enc(uid)}", nullOn404 = true)?.let(::JSONObject)
    suspend fun getPin(pin: String): JSONObject? = call("GET", "/pins/${enc(pin)}", nullOn404 = true)?.let(::JSONObject)
    suspend fun claimPin(pin: String) { call("POST", "/pins/${enc(pin)}") }

    suspend fun getChat(id: String): JSONObject? = call("GET", "/chats/${enc(id)}", nullOn404 = true)?.let(::JSONObject)
    suspend fun putChat(id: String, data: JSONObject) { call("PUT", "/chats/${enc(id)}", data) }
    suspend fun myChats(): List<JSONObject> = list("/chats")
    suspend fun myInvites(): List<JSONObject> = list("/invites")
    suspend fun myRels(): List<JSONObject> = list("/rels")

    suspend fun sendEnvelope(chatId: String, recipients: List<String>, body: JSONObject, ttlSeconds: Int? = null) {
        val o = JSONObject().put("chatId", chatId).put("recipients", JSONArray(recipients)).put("body", body)
        if (ttlSeconds != null) o.put("ttlSeconds", ttlSeconds)
        call("POST", "/envelopes", o)
    }

    suspend fun fetchEnvelopes(): List<JSONObject> = list("/envelopes")
    suspend fun ackEnvelope(envId: String) { call("POST", "/envelopes/${enc(envId)}/ack") }
    suspend fun fetchReturned(): List<JSONObject> = list("/envelopes/returned")

    suspend fun registerDevice(token: String) { call("POST", "/devices", JSONObject().put("token", token)) }
    suspend fun createInvite(uid: String) { call("POST", "/invites", JSONObject().put("toUid", uid)) }
    suspend fun deleteInvite(pairId: String) { call("DELETE", "/invites/${enc(pairId)}") }
    suspend fun decideInvite(pairId: String, accept: Boolean) {
        call("POST", "/invites/${enc(pairId)}/decide", JSONObject().put("accept", accept))
    }
    suspend fun payclaim(tier: String) { call("POST", "/payclaims", JSONObject().put("tier", tier)) }

    private suspend fun list(path: String): List<JSONObject> {
        val a = JSONArray(call("GET", path)!!)
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private suspend fun call(method: String, path: String, body: JSONObject? = null, nullOn404: Boolean = false): String? =
        withContext(Dispatchers.IO) { request(method, path, body, nullOn404) }

    /** Panggilan HTTP blokir; status >= 400 menjadi [RestException]. */
    internal fun request(method: String, path: String, body: JSONObject? = null, nullOn404: Boolean = false): String? {
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            if (status == 404 && nullOn404) return null
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status >= 400) {
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw RestException(status, msg?.ifBlank { null } ?: "HTTP $status")
            }
            return text
        } finally {
            conn.disconnect()
        }
    }
}
