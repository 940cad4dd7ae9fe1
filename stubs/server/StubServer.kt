// Stands in for the app's chat server (the host SendiApi talks to): a small in-memory replacement
// on 127.0.0.1. Config documents come from stubs/server/config.json. Also stands in for Google Drive
// REST v3 (the appDataFolder calls DriveBackup makes) under /drive and /upload: files per account
// (bearer "stub-id:" + email), in memory, bytes kept.
package app.sendi.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubServer private constructor(private val http: HttpServer, private val config: JSONObject) {
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"
    fun stop() = http.stop(0)

    private class HttpError(val status: Int, message: String) : Exception(message)
    private class Env(val json: JSONObject, val expiresAt: Long)

    private val sessions = HashMap<String, String>()          // token -> uid
    private val emails = HashMap<String, String>()            // uid -> Google account email
    private val users = HashMap<String, JSONObject>()         // uid -> card
    private val pins = HashMap<String, String>()              // PIN -> uid
    private val chats = HashMap<String, JSONObject>()
    private val docs = mapOf("invites" to LinkedHashMap<String, JSONObject>(), "rels" to LinkedHashMap<String, JSONObject>())
    private val envelopes = ArrayList<Env>()
    private val returned = HashMap<String, MutableList<JSONObject>>()  // sender -> expired envelopes
    private val devices = HashMap<String, MutableSet<String>>()
    private val payClaims = ArrayList<JSONObject>()
    private class DriveFile(val id: String, var name: String, val props: JSONObject, var bytes: ByteArray, var modified: Long)
    private val drive = HashMap<String, MutableList<DriveFile>>()        // email -> appDataFolder
    private val uploads = HashMap<String, Pair<String, DriveFile>>()     // upload_id -> (email, file)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, out) = try {
            val p = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            200 to route(ex.requestMethod, p, body, ex.requestHeaders.getFirst("Authorization"))
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", e.message)
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Drive v3: list (q "name = '…'"), resumable upload (POST + PUT), PATCH (as POST with X-HTTP-Method-Override), DELETE, alt=media. */
    @Synchronized
    private fun handleDrive(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization")
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val p = ex.requestURI.rawPath.trim('/').split('/')
        val m = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val body = ex.requestBody.readBytes()
        // The session address of a resumable upload is its own authority, as on Drive.
        val upload = if (m == "PUT" && p[0] == "upload") uploads.remove(q["upload_id"]) else null
        val email = upload?.first ?: auth?.removePrefix("Bearer stub-id:")?.takeIf { it != auth && it.isNotBlank() }
        val files = email?.let { drive.getOrPut(it) { mutableListOf() } }
        val file = files?.firstOrNull { it.id == p.last() }
        // Every metadata reply carries this full set, whatever fields asks for, and the mimeType
        // is always application/octet-stream, while Drive keeps the mimeType given at upload and
        // by default returns only kind, id, name and mimeType.
        fun meta(f: DriveFile) = JSONObject().put("id", f.id).put("name", f.name).put("size", f.bytes.size.toString())
            .put("modifiedTime", java.time.Instant.ofEpochMilli(f.modified).toString()).put("appProperties", f.props)
            .put("mimeType", "application/octet-stream")
        val (status, out) = when {
            // Errors here carry a bare message string under "error", while Drive answers with an
            // error object holding the code and message.
            files == null -> 401 to JSONObject().put("error", "Token tidak valid.")
            // Any POST under /upload opens a resumable session, whatever uploadType says, and its
            // body is always read as JSON metadata, while Drive also takes simple and multipart
            // uploads on the same path.
            m == "POST" && p[0] == "upload" -> {
                val meta = JSONObject(body.toString(Charsets.UTF_8))
                val id = UUID.randomUUID().toString()
                uploads[id] = email!! to DriveFile(UUID.randomUUID().toString(), meta.optString("name"),
                    meta.optJSONObject("appProperties") ?: JSONObject(), ByteArray(0), 0L)
                ex.responseHeaders.add("Location", "$url/upload/drive/v3/files?uploadType=resumable&upload_id=$id")
                200 to JSONObject()
            }
            // One PUT finishes the upload with its whole body: Content-Range is not read and no
            // 308 comes back for a partial chunk, unlike Drive's chunked resumable uploads.
            upload != null -> upload.second.let { f ->
                f.bytes = body
                f.modified = System.currentTimeMillis()
                files.add(f)
                200 to meta(f)
            }
            p.size == 3 && m == "GET" -> {
                // Of a Drive query only a single name = '…' term is read. Any other q, and spaces,
                // orderBy, pageSize and fields, is ignored, while Drive applies them. Every file
                // of the account comes back, newest modified first, in one page without a
                // nextPageToken.
                val name = q["q"]?.let { Regex("name = '(.*)'").find(it)?.groupValues?.get(1) }
                200 to JSONObject().put("files", JSONArray(files.filter { name == null || it.name == name }
                    .sortedByDescending { it.modified }.map { meta(it) }))
            }
            file == null -> 404 to JSONObject().put("error", "Berkas tidak ada.")
            m == "GET" && q["alt"] == "media" -> {
                ex.sendResponseHeaders(200, file.bytes.size.toLong())
                ex.responseBody.use { it.write(file.bytes) }
                return
            }
            m == "PATCH" -> {
                // Only name is taken from a PATCH body. appProperties and any other field stay as
                // they were, while Drive updates those too.
                file.name = JSONObject(body.toString(Charsets.UTF_8)).optString("name", file.name)
                200 to meta(file)
            }
            m == "DELETE" -> {
                files.remove(file)
                ex.sendResponseHeaders(204, -1)
                ex.close()
                return
            }
            else -> 405 to JSONObject().put("error", "Metode tidak didukung.")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(m: String, p: List<String>, b: JSONObject, auth: String?): Any {
        if (m == "GET" && p.size == 2 && p[0] == "config")
            return config.optJSONObject(p[1]) ?: throw HttpError(404, "Dokumen tidak ada.")
        if (m == "POST" && p == listOf("auth", "google")) return signIn(b.optString("idToken"))
        val me = sessions[auth?.removePrefix("Bearer ")] ?: throw HttpError(401, "Sesi tidak valid.")
        val id = p.getOrNull(1).orEmpty()
        return when {
            m == "POST" && p == listOf("register") -> register(me, b)
            m == "POST" && p == listOf("users", "batch") -> JSONObject().also { o ->
                val a = b.optJSONArray("uids") ?: JSONArray()
                for (i in 0 until a.length()) users[a.optString(i)]?.let { o.put(a.optString(i), it) }
            }
            m == "GET" && p[0] == "users" -> users[id] ?: throw HttpError(404, "Pengguna tidak ada.")
            m == "PUT" && p[0] == "users" -> {
                if (id != me) throw HttpError(403, "Bukan kartu milikmu.")
                // The PIN belongs to the server's PIN registry: it changes only through a claim. The
                // markers are the server's too.
                for (k in listOf("verified", "official", "premium")) b.put(k, users[id]?.opt(k))
                users[id] = b.put("pin", users[id]?.opt("pin") ?: JSONObject.NULL)
                JSONObject()
            }
            // No verification desk here, and a pay claim grants nothing: only the accounts that
            // config.json names in "officialAccounts" (by email) are official, from their sign-up.
            m == "GET" && p[0] == "markers" -> if (id !in users) throw HttpError(404, "Pengguna tidak ada.") else
                JSONObject().put("verified", false).put("official", users.getValue(id).optBoolean("official"))
                    .put("premium", JSONObject().put("active", false))
            m == "GET" && p[0] == "pins" -> JSONObject().put("uid", pins[id] ?: throw HttpError(404, "PIN tidak terdaftar."))
            m == "POST" && p[0] == "pins" -> claimPin(me, id)
            m == "GET" && p == listOf("chats") -> JSONArray(chats.values.filter { me in members(it) })
            m == "GET" && p[0] == "chats" -> (chats[id] ?: throw HttpError(404, "Chat tidak ada.")).also {
                if (me !in members(it)) throw HttpError(403, "Kamu bukan anggota chat ini.")
            }
            m == "PUT" && p[0] == "chats" -> {
                chats[id]?.let { old ->
                    if (me !in members(old)) throw HttpError(403, "Kamu bukan anggota chat ini.")
                    // The last-message fields are the server's (set on send); a member writes only its own unread count.
                    for (k in listOf("lastAt", "lastSenderId", "lastMessageId")) b.put(k, old.opt(k))
                    val unread = JSONObject((old.optJSONObject("unread") ?: JSONObject()).toString())
                    b.optJSONObject("unread")?.opt(me)?.let { unread.put(me, it) }
                    b.put("unread", unread)
                }
                chats[id] = b.put("id", id)
                JSONObject()
            }
            m == "POST" && p == listOf("envelopes") -> send(me, b)
            m == "GET" && p == listOf("envelopes", "returned") -> { sweep(); JSONArray(returned.remove(me).orEmpty()) }
            m == "GET" && p == listOf("envelopes") -> {
                sweep()
                JSONArray(envelopes.map { it.json }.filter { me in strs(it, "recipients") && me !in strs(it, "ackedBy") })
            }
            m == "POST" && p.size == 3 && p[0] == "envelopes" && p[2] == "ack" -> {
                val env = envelopes.firstOrNull { it.json.optString("id") == id && me in strs(it.json, "recipients") }
                    ?: throw HttpError(404, "Amplop tidak ada.")
                if (me !in strs(env.json, "ackedBy")) env.json.getJSONArray("ackedBy").put(me)
                if (strs(env.json, "recipients").all { it in strs(env.json, "ackedBy") }) envelopes.remove(env)
                JSONObject()
            }
            m == "GET" && p == listOf("invites") -> JSONArray(docList("invites").filter {
                it.optString("fromUid") == me || it.optString("toUid") == me
            }.onEach { it.put("fromName", users[it.optString("fromUid")]?.optString("displayName").orEmpty()) })
            m == "POST" && p == listOf("invites") -> {
                val to = b.optString("toUid")
                if (to !in users) throw HttpError(404, "Pengguna tidak ada.")
                val pair = listOf(me, to).sorted().joinToString("_")
                docs.getValue("invites")[pair] = JSONObject().put("pairId", pair).put("fromUid", me).put("toUid", to)
                    .put("status", "pending").put("createdAt", System.currentTimeMillis())
                JSONObject()
            }
            m == "DELETE" && p[0] == "invites" -> {
                val inv = docs.getValue("invites")[id] ?: throw HttpError(404, "Undangan tidak ada.")
                if (inv.optString("fromUid") != me) throw HttpError(403, "Bukan undanganmu.")
                docs.getValue("invites").remove(id)
                JSONObject()
            }
            m == "POST" && p.size == 3 && p[0] == "invites" && p[2] == "decide" -> decide(me, id, b.optBoolean("accept"))
            m == "GET" && p == listOf("rels") -> JSONArray(docList("rels").filter {
                it.optString("a") == me || it.optString("b") == me || me in it.optString("pairId", it.optString("id")).split("_")
            })
            m == "POST" && p == listOf("devices") -> { devices.getOrPut(me) { mutableSetOf() }.add(b.getString("token")); JSONObject() }
            m == "POST" && p == listOf("payclaims") -> {
                payClaims.add(JSONObject().put("uid", me).put("tier", b.optString("tier")).put("at", System.currentTimeMillis()))
                JSONObject()
            }
            // Firestore documents written by the Firestore stand-in: set (PUT), update (POST: merge), delete.
            p.size == 3 && p[0] == "docs" && p[1] in docs -> {
                val coll = docs.getValue(p[1])
                when (m) {
                    "PUT" -> coll[p[2]] = b
                    "POST" -> coll[p[2]]?.let { d -> b.keys().forEach { d.put(it, b.get(it)) } }
                        ?: throw HttpError(404, "Dokumen tidak ada.")
                    "DELETE" -> coll.remove(p[2])
                    else -> throw HttpError(405, "Metode tidak didukung.")
                }
                JSONObject()
            }
            else -> throw HttpError(404, "Tidak ada: $m /${p.joinToString("/")}")
        }
    }

    private fun signIn(idToken: String): JSONObject {
        val email = idToken.removePrefix("stub-id:").trim().lowercase()
        if (!idToken.startsWith("stub-id:") || email.isBlank()) throw HttpError(401, "Token Google tidak valid.")
        val uid = "u" + MessageDigest.getInstance("SHA-256").digest(email.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(20)
        val token = UUID.randomUUID().toString()
        sessions[token] = uid
        emails[uid] = email
        return JSONObject().put("uid", uid).put("email", email).put("token", token)
    }

    private fun register(me: String, b: JSONObject): JSONObject {
        if (me in users) throw HttpError(409, "Profil sudah ada.")
        var pin: String
        do pin = (1..8).map { PIN_ALPHABET.random() }.joinToString("") while (pin in pins)
        pins[pin] = me
        users[me] = JSONObject().put("uid", me).put("displayName", b.optString("displayName"))
            .put("phone", b.optString("phone")).put("pin", pin)
            .put("official", strs(config, "officialAccounts").contains(emails[me]))
        return JSONObject()
    }

    private fun claimPin(me: String, pin: String): JSONObject {
        val card = users[me] ?: throw HttpError(404, "Profil belum dibuat.")
        if (!pin.all { it in PIN_ALPHABET } || pin.length !in 3..8) throw HttpError(400, "Format PIN tidak valid.")
        pins[pin]?.let { if (it != me) throw HttpError(409, "PIN itu sudah dipakai pengguna lain.") }
        pins.remove(card.optString("pin"))
        pins[pin] = me
        card.put("pin", pin)
        return JSONObject()
    }

    private fun send(me: String, b: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        val json = JSONObject().put("id", id).put("chatId", b.optString("chatId")).put("senderId", me)
            .put("recipients", b.optJSONArray("recipients") ?: JSONArray()).put("body", b.optJSONObject("body") ?: JSONObject())
            .put("createdAt", now).put("ackedBy", JSONArray())
        envelopes.add(Env(json, now + b.optLong("ttlSeconds", DEFAULT_TTL_SECONDS) * 1000))
        // A chat message (not a control or status envelope) moves its chat on: last sender and time, and
        // one more unread for each recipient. Receipts compare the members' deliveredAt/readAt with lastAt.
        val body = json.getJSONObject("body")
        chats[json.getString("chatId")]?.takeIf { me in members(it) && body.has("id") && !body.has("kind") && body.optString("type") != "control" }?.let { c ->
            c.put("lastAt", now).put("lastSenderId", me).put("lastMessageId", body.getString("id"))
            val unread = c.optJSONObject("unread") ?: JSONObject().also { c.put("unread", it) }
            for (r in strs(json, "recipients")) if (r != me) unread.put(r, unread.optLong(r) + 1)
        }
        return JSONObject().put("id", id)
    }

    /** Expired envelopes leave the mailbox; those some recipient never acked go back to their sender. */
    private fun sweep() {
        val now = System.currentTimeMillis()
        val gone = envelopes.filter { it.expiresAt <= now }
        envelopes.removeAll(gone)
        for (e in gone) returned.getOrPut(e.json.optString("senderId")) { mutableListOf() }.add(e.json)
    }

    private fun decide(me: String, pair: String, accept: Boolean): JSONObject {
        val inv = docs.getValue("invites")[pair] ?: throw HttpError(404, "Undangan tidak ada.")
        if (inv.optString("toUid") != me) throw HttpError(403, "Undangan ini bukan untukmu.")
        inv.put("status", if (accept) "accepted" else "rejected").put("decidedAt", System.currentTimeMillis())
        if (accept) docs.getValue("rels")[pair] = JSONObject().put("a", inv.optString("fromUid")).put("b", me).put("pairId", pair)
        return JSONObject()
    }

    private fun docList(coll: String) = docs.getValue(coll).map { (k, v) -> JSONObject(v.toString()).put("id", k) }
    private fun members(chat: JSONObject) = strs(chat, "members")
    private fun strs(o: JSONObject, key: String): List<String> =
        o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()

    companion object {
        private const val PIN_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val DEFAULT_TTL_SECONDS = 7L * 86400

        fun start(port: Int = 0, configFile: File = File("stubs/server/config.json")): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = StubServer(http, JSONObject(configFile.readText()))
            http.createContext("/") { server.handle(it) }
            http.createContext("/drive") { server.handleDrive(it) }
            http.createContext("/upload") { server.handleDrive(it) }
            http.start()
            return server
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toInt() ?: 8790)
    println("Sendi stub server on ${server.url}")
}
