/*
 * Keeps local accounts as JSON files in the app's private files folder. serialize turns a
 * UserProfile into a JSON string, and deserialize reads it back, filling in defaults for missing
 * fields. save and loadAll move these strings to and from one file per uid in a profiles
 * subfolder. loadSession and saveSession keep a separate session file per account beside that
 * subfolder. All disk work runs on Dispatchers.IO and all errors are swallowed, so callers get
 * null, an empty map or nothing instead of an exception.
 */
package app.sendi.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Stockage local de l'identité (profil + PIN) et des métadonnées de session.
object ProfileStore {
    private const val DIR_NAME = "profile_store"
    // Comptes locaux mémorisés sur l'appareil : plusieurs profils, un fichier
    // par uid.
    private const val PROFILES_DIR_NAME = "profiles"
    /**
     * Cap on how many profile files loadAll keeps; with 201 files, the least recently modified one
     * is deleted on the next load.
     */
    private const val MAX_PROFILES = 200

    /**
     * Builds one JSON object with a key per profile field. A null photo is stored as JSON null,
     * which deserialize checks with isNull. Lists become arrays of strings. Each contact book
     * entry becomes an object whose addedAt is milliseconds since the epoch, or null.
     */
    fun serialize(p: UserProfile): String {
        val obj = JSONObject().apply {
            put("uid", p.uid)
            put("username", p.username)
            put("pin", p.pin)
            put("e2eKey", p.e2eKey)
            put("displayName", p.displayName)
            put("about", p.about)
            put("photoB64", p.photoB64 ?: JSONObject.NULL)
            put("photoVisibility", p.photoVisibility)
            put("aboutVisibility", p.aboutVisibility)
            put("lastSeenVisibility", p.lastSeenVisibility)
            put("readReceipts", p.readReceipts)
            put("contacts", JSONArray(p.contacts))
            put("blocked", JSONArray(p.blocked))
            put("statusPrivacy", p.statusPrivacy)
            put("statusExcept", JSONArray(p.statusExcept))
            put("statusOnly", JSONArray(p.statusOnly))
            put("favorites", JSONArray(p.favorites))
            put("lastListingLocation", p.lastListingLocation)
            put("contactBook", JSONArray().apply {
                p.contactBook.forEach { e ->
                    put(JSONObject()
                        .put("uid", e.uid)
                        .put("pin", e.pin)
                        .put("savedName", e.savedName)
                        .put("addedAt", e.addedAt?.time ?: JSONObject.NULL))
                }
            })
        }
        // The result is a single-line string, ready to hand to save.
        return obj.toString()
    }

    /**
     * Returns null when the text is not valid JSON or the uid is blank or missing, because any
     * exception inside runCatching becomes null. Missing text fields read as empty strings. The
     * visibility fields fall back to "everyone", statusPrivacy to "contacts" and readReceipts to
     * true, so a file lacking any of these keys still loads.
     */
    fun deserialize(str: String): UserProfile? {
        return runCatching {
            val o = JSONObject(str)
            val uid = o.optString("uid")
            // A profile without a uid could not be keyed in loadAll's map, so it is rejected.
            if (uid.isBlank()) return@runCatching null
            UserProfile(
                uid = uid,
                username = o.optString("username"),
                pin = o.optString("pin"),
                e2eKey = o.optString("e2eKey"),
                displayName = o.optString("displayName"),
                about = o.optString("about"),
                photoB64 = if (o.isNull("photoB64")) null else o.optString("photoB64").ifBlank { null },
                photoVisibility = o.optString("photoVisibility").ifBlank { "everyone" },
                aboutVisibility = o.optString("aboutVisibility").ifBlank { "everyone" },
                lastSeenVisibility = o.optString("lastSeenVisibility").ifBlank { "everyone" },
                readReceipts = o.optBoolean("readReceipts", true),
                false,
                null,
                contacts = stringList(o.optJSONArray("contacts")),
                contactBook = contactBook(o.optJSONArray("contactBook")),
                blocked = stringList(o.optJSONArray("blocked")),
                statusPrivacy = o.optString("statusPrivacy").ifBlank { "contacts" },
                statusExcept = stringList(o.optJSONArray("statusExcept")),
                statusOnly = stringList(o.optJSONArray("statusOnly")),
                favorites = stringList(o.optJSONArray("favorites")),
                lastListingLocation = o.optString("lastListingLocation")
            )
        }.getOrNull()
    }

    /**
     * Reads an optional JSON array of strings and drops blank entries, so ["a", "", "b"] becomes
     * [a, b]; a missing array gives an empty list.
     */
    private fun stringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it).ifBlank { null } }
    }

    /**
     * Skips any element that is not an object or whose uid is blank. addedAt becomes a Date only
     * when it is a positive timestamp, so 0, a negative value or JSON null leaves it null.
     */
    private fun contactBook(arr: JSONArray?): List<ContactEntry> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                val uid = o.optString("uid").ifBlank { return@mapNotNull null }
                ContactEntry(
                    uid = uid,
                    pin = o.optString("pin"),
                    savedName = o.optString("savedName"),
                    addedAt = if (o.isNull("addedAt")) null else o.optLong("addedAt").takeIf { it > 0 }?.let { java.util.Date(it) }
                )
            }
        }
    }

    // Dossier dédié `filesDir/profile_store/`.
    private fun rootDir(ctx: android.content.Context): java.io.File =
        java.io.File(ctx.filesDir, DIR_NAME).apply { mkdirs() }

    /**
     * Both folder helpers call mkdirs on every use, so writers can target the returned folder even
     * after clearAll removed it.
     */
    private fun profilesDir(ctx: android.content.Context): java.io.File =
        java.io.File(rootDir(ctx), PROFILES_DIR_NAME).apply { mkdirs() }

    // Écriture dans un fichier temporaire puis renommage ; si le renommage
    // échoue, écriture directe dans la cible.
    private fun writeAtomic(target: java.io.File, content: String) {
        // The temporary file sits next to the target, named after it with ".tmp" added.
        val tmp = java.io.File(target.parentFile, "${target.name}.tmp")
        // An exception from either write propagates; save and saveSession wrap this call in
        // runCatching.
        tmp.writeText(content)
        if (!tmp.renameTo(target)) {
            target.writeText(content)
            tmp.delete()
        }
    }

    // Tous les comptes mémorisés sur cet appareil, par uid. Un fichier
    // illisible est écarté seul (les autres comptes survivent). Au-delà de
    // MAX_PROFILES, les fichiers modifiés le moins récemment sont supprimés.
    suspend fun loadAll(ctx: android.content.Context): Map<String, UserProfile> =
        withContext(Dispatchers.IO) {
            // Any failure yields an empty map; listFiles returns null when the folder cannot be
            // listed.
            runCatching {
                val files = profilesDir(ctx).listFiles { f -> f.extension == "json" }
                    ?: return@runCatching emptyMap<String, UserProfile>()
                // Files over the cap are deleted before any parsing, even if they hold a valid
                // profile, and a failed delete is ignored.
                val ordered = files.sortedByDescending { it.lastModified() }
                val keep = ordered.take(MAX_PROFILES)
                ordered.drop(MAX_PROFILES).forEach { runCatching { it.delete() } }
                // Each file is parsed on its own, so a bad file only drops its own entry. The map
                // key is the uid inside the JSON, not the file name. If two files share a uid,
                // toMap keeps the later pair in newest-first order, which is the older file.
                keep.mapNotNull { f ->
                    runCatching { deserialize(f.readText()) }
                        .getOrNull()
                        ?.let { it.uid to it }
                }.toMap()
            }.getOrDefault(emptyMap())
        }

    /**
     * Writes the string unchanged to "<uid>.json" without checking it; loadAll keys the entry by
     * the uid found inside the text. Errors are dropped silently.
     */
    suspend fun save(ctx: android.content.Context, uid: String, serialized: String) {
        withContext(Dispatchers.IO) {
            runCatching { writeAtomic(java.io.File(profilesDir(ctx), "$uid.json"), serialized) }
        }
    }

    // Métadonnées de session d'un compte : contacts vérifiés, statut premium,
    // dates des derniers statuts visionnés.
    class SessionData(
        val verifiedUids: Set<String>,
        val premium: Boolean,
        val viewedStatusAt: Map<String, Long>,
        // Comptes officiels.
        val officialUids: Set<String> = emptySet(),
    )

    /**
     * Returns null both when no session file exists for this uid and when reading or parsing
     * fails.
     */
    suspend fun loadSession(ctx: android.content.Context, myUid: String): SessionData? =
        withContext(Dispatchers.IO) {
            runCatching {
                val f = java.io.File(rootDir(ctx), "session_$myUid.json")
                if (!f.exists()) return@runCatching null
                val o = JSONObject(f.readText())
                val viewed = mutableMapOf<String, Long>()
                o.optJSONObject("viewedStatusAt")?.let { v ->
                    val keys = v.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        // optLong gives 0 for a missing or non-numeric value, so only positive
                        // timestamps are kept; for example {"x": 0} is dropped.
                        val ts = v.optLong(k)
                        if (ts > 0) viewed[k] = ts
                    }
                }
                // Both uid lists go through stringList, so blank entries vanish and duplicates
                // collapse in the sets; premium defaults to false.
                SessionData(
                    verifiedUids = stringList(o.optJSONArray("verifiedUids")).toSet(),
                    premium = o.optBoolean("premium", false),
                    viewedStatusAt = viewed,
                    officialUids = stringList(o.optJSONArray("officialUids")).toSet()
                )
            }.getOrNull()
        }

    /**
     * Writes the layout loadSession reads: viewed times as a JSON object with the map's keys, and
     * the two uid sets as arrays. The whole file is replaced each time, so only what data holds
     * survives.
     */
    suspend fun saveSession(ctx: android.content.Context, myUid: String, data: SessionData) {
        withContext(Dispatchers.IO) {
            runCatching {
                val viewed = JSONObject()
                data.viewedStatusAt.forEach { (k, v) -> viewed.put(k, v) }
                val o = JSONObject()
                    .put("verifiedUids", JSONArray(data.verifiedUids))
                    .put("officialUids", JSONArray(data.officialUids))
                    .put("premium", data.premium)
                    .put("viewedStatusAt", viewed)
                writeAtomic(java.io.File(rootDir(ctx), "session_$myUid.json"), o.toString())
            }
        }
    }

    // Efface le dossier entier (profils et sessions).
    suspend fun clearAll(ctx: android.content.Context) {
        withContext(Dispatchers.IO) {
            // deleteRecursively reports partial failure through its boolean result, which is
            // ignored here.
            runCatching { rootDir(ctx).deleteRecursively() }
        }
    }
}
