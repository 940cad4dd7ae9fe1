/*
 * Backs up to and restores from the Drive appDataFolder using plain REST calls over
 * HttpURLConnection. Each REST helper takes an OAuth token from fetchToken and builds its URL on
 * baseUrl, which fetchToken reloads from settings, so fetchToken runs before the calls that use
 * that token. Restore is staged. stageRestore downloads the archive into a cache folder, decrypts
 * it when it is locked, unzips it, and checks the manifest and database. It returns a
 * StagedRestore whose media applyMedia copies out and whose cleanup removes the folder. findBackup
 * treats a file under TEMP_FILE_NAME as an unpromoted upload and renames it to the canonical name.
 */
package app.sendi.chat

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pencadangan & pemulihan ke Google Drive (appDataFolder).
 *
 * NOL pihak ketiga: baca/tulis manual lewat Drive REST v3 + HttpURLConnection (tanpa
 * Drive SDK). Token OAuth diambil lewat GoogleAuthUtil.getToken dengan scope
 * `drive.appdata` (scope ini menampilkan consent screen → UserRecoverableAuthException
 * yang ditangkap PEMANGGIL agar bisa meluncurkan intent consent — lihat [ConsentNeededException]).
 * Berkas cadangan tidak pernah terlihat di "Drive saya".
 */
object DriveBackup {

    /** Berkas kanonik di appDataFolder. */
    const val BACKUP_FILE_NAME = "sendiapp_backup_v1.bin"
    /** Nama sementara selama unggahan; dipromosikan jadi [BACKUP_FILE_NAME]. */
    const val TEMP_FILE_NAME = "sendiapp_backup_v1.uploading"
    /**
     * The same scope string is requested at sign-in through signInOptions and when fetchToken asks
     * for a token.
     */
    const val APPDATA_SCOPE = "https://www.googleapis.com/auth/drive.appdata"
    private const val FORMAT_VERSION = 1
    /**
     * Staging folder under cacheDir. stageRestore wipes and recreates it on each run, so only one
     * staged restore exists on disk at a time.
     */
    private const val STAGE_DIR = "backup_stage"

    /** Root of the Drive REST calls: the setting "drive_base_url" ("sendi_settings"), read by [fetchToken]. */
    @Volatile var baseUrl = "http://127.0.0.1:8790"
        /**
         * Only fetchToken writes it. Because the field is volatile, reads on other threads see the
         * latest write.
         */
        private set

    /**
     * Carries a user-facing message. The REST helpers and staging steps turn lower-level failures
     * into this one type, so callers can show its message directly.
     */
    class BackupException(message: String) : Exception(message)

    /** Token belum ada → panggil intent ini (startActivityForResult) untuk persetujuan, lalu ulangi. */
    class ConsentNeededException(val intent: Intent) : Exception("Izin Google diperlukan.")

    /** Cadangan terkunci tetapi kata sandi belum diberikan. */
    class PasswordNeededException : Exception("Cadangan ini terkunci — masukkan kata sandi cadangan.")

    /**
     * Default sign-in plus email and the appdata scope. signOutGoogle builds its client from these
     * same options.
     */
    fun signInOptions(): GoogleSignInOptions =
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(APPDATA_SCOPE))
            .build()

    /** Email akun yang terhubung (null bila belum / sesi lama belum signed-in). */
    fun connectedEmail(ctx: Context): String? = runCatching {
        /**
         * Any exception from the Play services lookup becomes null, so a lookup failure reads the
         * same as not being signed in.
         */
        GoogleSignIn.getLastSignedInAccount(ctx)?.email
    }.getOrNull()

    /**
     * True only when a last signed-in account exists and has an email.
     */
    fun isConnected(ctx: Context): Boolean = connectedEmail(ctx) != null

    /**
     * Token OAuth Drive. Melempar [ConsentNeededException] bila izin belum diberikan
     * (PEMANGGIL meluncurkan intentnya lalu MENGULANGI aksi).
     */
    internal fun fetchToken(ctx: Context): String {
        // When the setting is absent, the previous baseUrl is kept.
        baseUrl = ctx.getSharedPreferences("sendi_settings", Context.MODE_PRIVATE).getString("drive_base_url", null) ?: baseUrl
        // A missing account and an account without an Android Account give the same "not
        // connected" error, before any network call.
        val account = runCatching { GoogleSignIn.getLastSignedInAccount(ctx) }.getOrNull()
            ?: throw BackupException("Akun Google belum terhubung.")
        val androidAccount = account.account
            ?: throw BackupException("Akun Google belum terhubung.")
        return try {
            // getToken blocks on the network. The shown caller, stageRestore, runs it inside
            // Dispatchers.IO.
            GoogleAuthUtil.getToken(ctx, androidAccount, "oauth2:$APPDATA_SCOPE")
        } catch (e: UserRecoverableAuthException) {
            // The consent intent from the recoverable exception is passed up so the caller can
            // launch it. Without an intent, the user is pointed to the backup screen instead.
            val intent = e.intent
            if (intent != null) throw ConsentNeededException(intent)
            throw BackupException("Izin Google perlu diperbarui — buka Pencadangan.")
        } catch (e: Exception) {
            // Any other failure, IO errors included, collapses into one generic message, and the
            // original exception is dropped.
            throw BackupException("Gagal mendapatkan izin Google. Coba hubungkan lagi akunmu.")
        }
    }

    /** Token dibuang dari cache agar pengambilan berikutnya segar. */
    fun invalidateToken(ctx: Context, token: String) {
        // Errors are ignored, so invalidation is best effort.
        runCatching { GoogleAuthUtil.invalidateToken(ctx, token) }
    }

    /** Putuskan akun Google. */
    suspend fun signOutGoogle(ctx: Context) {
        // signOut returns a Task, and Tasks.await blocks, which is why this runs on the IO
        // dispatcher. Any error is swallowed.
        withContext(Dispatchers.IO) {
            runCatching { Tasks.await(GoogleSignIn.getClient(ctx, signInOptions()).signOut()) }
        }
    }

    /**
     * Every Drive REST call except the resumable PUT goes through here. Each therefore carries the
     * bearer token and the same 30 s connect and 120 s read timeouts.
     */
    private fun openConn(url: String, token: String, method: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 30_000
        conn.readTimeout = 120_000
        conn.doInput = true
        return conn
    }

    /**
     * Reading responseCode sends the request if it has not been sent yet. Codes outside 2xx throw.
     * 401 and 403 get a reconnect hint, and other codes append up to 300 characters of the error
     * body, e.g. "Membaca cadangan gagal (kode 404): ...".
     */
    private fun requireSuccess(conn: HttpURLConnection, what: String) {
        val code = conn.responseCode
        if (code !in 200..299) {
            val body = runCatching { conn.errorStream?.bufferedReader()?.readText()?.take(300) }.getOrNull()
            val msg = when (code) {
                401, 403 -> "Izin Google ditolak atau berakhir. Putuskan lalu hubungkan lagi akunmu."
                else -> "$what gagal (kode $code)${body?.let { ": $it" } ?: ""}"
            }
            throw BackupException(msg)
        }
    }

    // ── Drive REST v3 (appDataFolder) ─────────────────────────────────────────

    internal data class DriveFile(
        val id: String,
        val name: String,
        val sizeBytes: Long,
        val modifiedAtMillis: Long,
        val appProperties: Map<String, String>,
        val mimeType: String = ""
    )

    /**
     * Callers pass only BACKUP_FILE_NAME or TEMP_FILE_NAME. The name ends up inside single quotes
     * in the Drive query.
     */
    private fun listByName(token: String, name: String): List<DriveFile> =
        listFiles(token, "name = '$name'")

    private fun listFiles(token: String, query: String?): List<DriveFile> {
        /**
         * Limits the response to the fields DriveFile needs. Drive sends size as a string, which
         * is parsed below.
         */
        val fields = URLEncoder.encode(
            "files(id,name,size,modifiedTime,appProperties,mimeType)", "UTF-8"
        )
        val url = buildString {
            append("$baseUrl/drive/v3/files?spaces=appDataFolder")
            if (query != null) append("&q=").append(URLEncoder.encode(query, "UTF-8"))
            append("&fields=").append(fields)
            // Newest first, so when several files share a name, firstOrNull() in findBackup picks
            // the most recently modified one.
            append("&orderBy=modifiedTime%20desc")
        }
        val conn = openConn(url, token, "GET")
        requireSuccess(conn, "Membaca cadangan")
        val text = conn.inputStream.bufferedReader().readText()
        /**
         * A response without a files array yields an empty list rather than an error.
         */
        val arr = JSONObject(text).optJSONArray("files") ?: return emptyList()
        val out = mutableListOf<DriveFile>()
        for (i in 0 until arr.length()) {
            val f = arr.optJSONObject(i) ?: continue
            val props = mutableMapOf<String, String>()
            val p = f.optJSONObject("appProperties")
            // appProperties values are kept as strings. toInfo later reads "locked" and "sha256"
            // from them.
            if (p != null) p.keys().forEach { k -> props[k] = p.optString(k) }
            // A missing size becomes 0, and an unparsable modifiedTime becomes 0 through
            // parseRfc3339.
            out += DriveFile(
                f.optString("id"),
                f.optString("name"),
                f.optString("size").toLongOrNull() ?: 0L,
                parseRfc3339(f.optString("modifiedTime")),
                props,
                f.optString("mimeType")
            )
        }
        return out
    }

    /**
     * Returns 0 for empty or malformed text instead of throwing, so one bad timestamp does not
     * fail the whole listing.
     */
    private fun parseRfc3339(text: String): Long = runCatching {
        Instant.parse(text).toEpochMilli()
    }.getOrDefault(0L)

    /**
     * locked is true only for the exact string "1". A missing sha256 stays null.
     */
    private fun DriveFile.toInfo() = BackupInfo(
        fileId = id,
        sizeBytes = sizeBytes,
        modifiedAtMillis = modifiedAtMillis,
        locked = appProperties["locked"] == "1",
        sha256 = appProperties["sha256"]
    )

    /** Cadangan kanonik di Drive (temp yang tertinggal dipromosikan kalau perlu). */
    data class BackupInfo(
        val fileId: String,
        val sizeBytes: Long,
        val modifiedAtMillis: Long,
        val locked: Boolean,
        val sha256: String?
    )

    /**
     * The canonical name wins when both names exist. Otherwise the newest temp file is renamed on
     * Drive before it is returned, so this lookup can write. A failed rename throws from
     * requireSuccess.
     */
    internal fun findBackup(token: String): BackupInfo? {
        listByName(token, BACKUP_FILE_NAME).firstOrNull()?.let { return it.toInfo() }
        // Unggahan yang belum dipromosikan: temp dinaikkan jadi berkas kanonik.
        val temp = listByName(token, TEMP_FILE_NAME).firstOrNull() ?: return null
        renameFile(token, temp.id, BACKUP_FILE_NAME)
        return temp.toInfo()
    }

    /**
     * The body holds only the name, so PATCH leaves the other metadata, such as appProperties, as
     * it was.
     */
    internal fun renameFile(token: String, fileId: String, newName: String) {
        // HttpURLConnection has no PATCH: it goes as POST with the method override Drive accepts.
        val conn = openConn("$baseUrl/drive/v3/files/$fileId", token, "POST")
        conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        val body = JSONObject().put("name", newName).toString().toByteArray()
        // Sends an exact Content-Length for the small JSON body.
        conn.setFixedLengthStreamingMode(body.size)
        conn.outputStream.use { it.write(body) }
        requireSuccess(conn, "Menyimpan cadangan")
    }

    /**
     * No body is read. Any 2xx response counts as deleted.
     */
    internal fun deleteFile(token: String, fileId: String) {
        val conn = openConn("$baseUrl/drive/v3/files/$fileId", token, "DELETE")
        requireSuccess(conn, "Menghapus cadangan lama")
    }

    /**
     * Unggah resumable: metadata lewat POST, isi berkas di-stream lewat satu PUT ke
     * alamat sesi (buffer 64 KB).
     */
    internal fun uploadFile(
        token: String,
        file: File,
        name: String,
        appProperties: Map<String, String>,
        onProgress: (Float) -> Unit
    ): DriveFile {
        // Keys and values are copied as given. toInfo later depends on the "locked" and "sha256"
        // keys.
        val propsJson = JSONObject()
        appProperties.forEach { (k, v) -> propsJson.put(k, v) }
        val metadata = JSONObject()
            .put("name", name)
            .put("parents", JSONArray().put("appDataFolder"))
            .put("appProperties", propsJson)
            .toString().toByteArray()
        // First step of the resumable protocol. This POST sends only the metadata and announces
        // the type and length of the content that follows.
        val initConn = openConn(
            "$baseUrl/upload/drive/v3/files?uploadType=resumable",
            token, "POST"
        )
        initConn.doOutput = true
        initConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        initConn.setRequestProperty("X-Upload-Content-Type", "application/octet-stream")
        // The announced length and the PUT length both come from file.length(), read at different
        // moments. The file must therefore stay unchanged between the two reads.
        initConn.setRequestProperty("X-Upload-Content-Length", file.length().toString())
        initConn.setFixedLengthStreamingMode(metadata.size)
        initConn.outputStream.use { it.write(metadata) }
        requireSuccess(initConn, "Memulai unggahan")
        // The Location header holds the resumable session address. The PUT below goes to it
        // directly, not through initConn.
        val sessionUri = initConn.getHeaderField("Location")
            ?: throw BackupException("Google tidak memberi alamat unggahan.")

        // Opened without openConn, so no Authorization header is set. The read timeout is 300 s
        // because the reply comes only after the whole body has been sent.
        val put = (URL(sessionUri).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 30_000
            readTimeout = 300_000
            doOutput = true
            // Streams the body with a known length instead of buffering it to measure it.
            setFixedLengthStreamingMode(file.length())
        }
        // Clamped to 1 so an empty file cannot divide by zero. Such a file leaves the loop at
        // once, without any progress call.
        val total = file.length().coerceAtLeast(1L)
        var sent = 0L
        var lastPct = -1
        put.outputStream.buffered().use { out ->
            file.inputStream().buffered().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    sent += n
                    // Progress fires only when the whole percent changes. For a 10,485,760-byte
                    // file, the first 64 KB chunk gives 65536*100/10485760 = 0, which differs from
                    // -1, so onProgress(0.00625) fires. Nothing more fires until 1%.
                    val pct = (sent * 100 / total).toInt()
                    if (pct != lastPct) {
                        lastPct = pct
                        onProgress(sent.toFloat() / total)
                    }
                }
            }
        }
        // The session answers the PUT with the new file's metadata JSON. id, size and modifiedTime
        // are read from it, falling back to the local length and to 0.
        requireSuccess(put, "Mengunggah cadangan")
        val json = JSONObject(put.inputStream.bufferedReader().readText())
        return DriveFile(
            id = json.optString("id"),
            name = name,
            sizeBytes = json.optString("size").toLongOrNull() ?: file.length(),
            modifiedAtMillis = parseRfc3339(json.optString("modifiedTime")),
            appProperties = appProperties
        )
    }

    /**
     * Writes the raw content (alt=media) into dest, replacing whatever dest held.
     */
    private fun downloadFile(token: String, fileId: String, dest: File, onProgress: (Float) -> Unit) {
        val conn = openConn(
            "$baseUrl/drive/v3/files/$fileId?alt=media", token, "GET"
        )
        requireSuccess(conn, "Mengunduh cadangan")
        // The value is -1 when the server sends no Content-Length. In that case progress is never
        // reported and the completeness check below is skipped.
        val total = conn.contentLengthLong
        var got = 0L
        var lastPct = -1
        conn.inputStream.buffered().use { input ->
            dest.outputStream().buffered().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    got += n
                    if (total > 0L) {
                        val pct = (got * 100 / total).toInt()
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(got.toFloat() / total)
                        }
                    }
                }
            }
        }
        // Catches a stream that ended early. With total 1,000,000 and got 600,000, the partial
        // file stays in dest and the call throws.
        if (total > 0L && got != total) {
            throw BackupException("Unduhan cadangan tidak lengkap. Coba lagi.")
        }
    }

    // ── Backup ────────────────────────────────────────────────────────────────

    data class Manifest(
        val format: Int,
        val createdAt: Long,
        val appVersion: String,
        val messages: Int,
        val files: Int,
        val locked: Boolean,
        val dbSha256: String
    )

    /**
     * Writes the same keys that manifestFromJson reads.
     */
    internal fun manifestToJson(m: Manifest): JSONObject = JSONObject()
        .put("format", m.format)
        .put("createdAt", m.createdAt)
        .put("appVersion", m.appVersion)
        .put("messages", m.messages)
        .put("files", m.files)
        .put("locked", m.locked)
        .put("dbSha256", m.dbSha256)

    /**
     * Missing keys fall back to 0, an empty string or false, so a partial manifest still parses.
     * The format value is not checked here.
     */
    private fun manifestFromJson(j: JSONObject): Manifest = Manifest(
        j.optInt("format", 0),
        j.optLong("createdAt", 0L),
        j.optString("appVersion"),
        j.optInt("messages", 0),
        j.optInt("files", 0),
        j.optBoolean("locked", false),
        j.optString("dbSha256")
    )

    // ── Pemulihan (staged) ────────────────────────────────────────────────────

    suspend fun fetchInfo(ctx: Context): BackupInfo? = withContext(Dispatchers.IO) {
        fetchBackupInfo(ctx)
    }

    /**
     * Unduh + ekstrak cadangan ke folder staging. TIDAK menyentuh data hidup.
     * [password] wajib untuk cadangan terkunci.
     */
    suspend fun stageRestore(
        ctx: Context,
        info: BackupInfo,
        password: String,
        onProgress: (Float, String) -> Unit = { _, _ -> }
    ): StagedRestore = withContext(Dispatchers.IO) {
        // Checked before any token or network work, so the caller can ask for a password first.
        if (info.locked && password.isEmpty()) throw PasswordNeededException()
        val token = fetchToken(ctx)
        val stageDir = File(ctx.cacheDir, STAGE_DIR)
        // Leftovers from an earlier staging are removed first, so their content never mixes with
        // this restore.
        stageDir.deleteRecursively()
        stageDir.mkdirs()
        val archive = File(stageDir, BACKUP_FILE_NAME)
        // Download progress is forwarded with an empty label.
        downloadFile(token, info.fileId, archive) { onProgress(it, "") }
        val contentDir = File(stageDir, "content")
        if (info.locked) {
            // A wrong password fails here, before anything is extracted.
            val zip = File(stageDir, "backup.zip")
            // decryptFile returns false on failure. On success the plaintext takes the archive's
            // name, so the unzip step reads one path in both cases.
            if (!BackupCrypto.decryptFile(password, archive, zip)) throw BackupException("Kata sandi salah, atau berkas cadangan rusak.")
            archive.delete()
            zip.renameTo(archive)
        }
        // The locked flag only chooses the error text if unzipping fails.
        extractZip(archive, contentDir, info.locked)
        archive.delete()
        // A missing manifest.json or invalid JSON throws here as an IO or JSON exception, not as a
        // BackupException.
        val manifest = manifestFromJson(JSONObject(File(contentDir, "manifest.json").readText()))
        val dbFile = File(contentDir, "message_store.db")
        // A StagedRestore is built only after this check passes.
        validateDatabase(dbFile)
        StagedRestore(
            stageDir,
            manifest,
            dbFile,
            File(contentDir, "media"),
            File(contentDir, "e2e_identity.json").takeIf { it.isFile }?.readText()
        )
    }

    // ── Utilitas staging ──────────────────────────────────────────────────────

    /** Ekstrak [zip] ke [destDir]; entri yang keluar dari [destDir] ditolak. */
    private fun extractZip(zip: File, destDir: File, wasEncrypted: Boolean) {
        try {
            // Each entry's canonical path must lie inside destDir. An entry such as ../../x
            // resolves outside and aborts the whole extraction, leaving the entries already
            // written in place.
            ZipInputStream(FileInputStream(zip).buffered()).use { zis ->
                val destPath = destDir.canonicalPath
                var entry = zis.nextEntry
                while (entry != null) {
                    val out = File(destDir, entry.name)
                    // The separator suffix stops a sibling folder such as content2 from passing a
                    // plain prefix test against content.
                    if (!out.canonicalPath.startsWith(destPath + File.separator) &&
                        out.canonicalPath != destPath
                    ) {
                        throw BackupException("Cadangan berisi berkas yang tidak aman.")
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        // Copies only the current entry, because ZipInputStream ends the stream at
                        // the entry boundary.
                        FileOutputStream(out).buffered().use { zis.copyTo(it, 64 * 1024) }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        } catch (e: BackupException) {
            // The path-check error is rethrown as is. Any other failure becomes a message chosen
            // by whether the archive had been decrypted.
            throw e
        } catch (e: Exception) {
            throw BackupException(
                if (wasEncrypted) "Kata sandi salah, atau berkas cadangan rusak."
                else "Cadangan rusak dan tidak bisa dibuka."
            )
        }
    }

    /** Basis data hasil staging harus lolos integrity_check dan tabel pesannya terbaca. */
    private fun validateDatabase(dbFile: File) {
        // Opened read-only, so validation cannot change the staged file.
        var db: SQLiteDatabase? = null
        try {
            db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
            db.rawQuery("PRAGMA integrity_check", null).use { c ->
                val result = if (c.moveToFirst()) c.getString(0) else null
                // integrity_check returns a single row "ok" on success. Any other first row, or no
                // row at all, is treated as corruption.
                if (result != "ok") {
                    throw BackupException("Cadangan rusak (integritas basis data gagal).")
                }
            }
            // A missing messages table makes rawQuery throw, which the generic catch turns into
            // the "cannot be opened" message.
            db.rawQuery("SELECT COUNT(*) FROM messages", null).use { c ->
                if (!c.moveToFirst()) {
                    throw BackupException("Cadangan rusak (tabel pesan tidak terbaca).")
                }
            }
        } catch (e: BackupException) {
            throw e
        } catch (e: Exception) {
            throw BackupException("Cadangan rusak dan tidak bisa dibuka.")
        } finally {
            // Close errors are ignored so they cannot replace the validation outcome.
            runCatching { db?.close() }
        }
    }

    data class StagedRestore(
        val stageDir: File,
        val manifest: Manifest,
        val dbFile: File,
        val mediaRoot: File,
        /** Data identitas mentah dari cadangan (null bila cadangan tak membawanya). */
        val identityJson: String? = null
    ) {
        /**
         * Deletes the whole staging folder, dbFile and mediaRoot included, so it belongs after
         * both are no longer read.
         */
        fun cleanup() {
            runCatching { stageDir.deleteRecursively() }
        }
    }

    /** Salin media hasil staging ke folder cache gambar; mengembalikan jumlah yang gagal. */
    fun applyMedia(ctx: Context, staged: StagedRestore): Int {
        var failed = 0
        val root = staged.mediaRoot
        // A backup without a media folder is not a failure, and 0 is returned.
        if (!root.isDirectory) return 0
        // Each top-level subfolder is mapped by its name through ImageCache.restoreRootDir. A null
        // target counts as one failure for that whole folder, whatever it holds. Loose files
        // directly under media are skipped and not counted.
        root.listFiles()?.forEach { dir ->
            if (!dir.isDirectory) return@forEach
            val target = ImageCache.restoreRootDir(ctx, dir.name)
            if (target == null) {
                failed++
                return@forEach
            }
            // Files keep their path relative to their top-level folder: media/x/a/b.jpg goes to
            // target/a/b.jpg, replacing any existing file there.
            dir.walkTopDown().filter { it.isFile }.forEach { src ->
                val copied = runCatching {
                    val out = File(target, src.relativeTo(dir).path)
                    out.parentFile?.mkdirs()
                    FileInputStream(src).buffered().use { input ->
                        FileOutputStream(out).buffered().use { output -> input.copyTo(output) }
                    }
                }
                // Each failed file adds one to the count, and copying continues with the next
                // file.
                if (copied.isFailure) failed++
            }
        }
        return failed
    }
}
