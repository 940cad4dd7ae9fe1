/*
 * Keeps the user's own listings in a single JSON file in app-private storage, with the parsed file
 * held in memory once loaded. Each public call switches to the IO dispatcher and takes the mutex,
 * then reads through load, which returns the shared cached object. Writers change that object in
 * place and then call persist to write it back. Records live under the "records" key, keyed by
 * listing id, and are converted to and from StoredListing by recordToJson and recordFromJson.
 * Nearly every operation swallows exceptions and falls back to an empty list, null or a no-op.
 */
package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which recordFromJson adds to the creation time when
 * a record has no usable expiry.
 */
private const val DORMANT_TTL_MS = 30L * 24 * 60 * 60 * 1000 // 30 hari

object ListingStore {
    private const val FILE_NAME = "my_listings.json"
    private const val KEY_RECORDS = "records"
    private val mutex = Mutex()        // serializes all access to the store
    /**
     * Null until the first load, and again after clearAll. Because load hands out this same
     * object, every edit made by a caller is an edit to the cache.
     */
    @Volatile private var cache: JSONObject? = null

    /**
     * The path is fixed under filesDir, so the file stays private to the app.
     */
    private fun file(ctx: Context): File = File(ctx.filesDir, FILE_NAME)

    /**
     * Not locked itself; callers must already hold the mutex, otherwise two first calls could each
     * read the file and replace each other's cache.
     */
    private fun load(ctx: Context): JSONObject {
        // The volatile field is read once into a local, so the check and the return use the same
        // value.
        val c = cache
        if (c != null) return c
        
        val loaded = runCatching {
            val f = file(ctx)
            // A missing file, or text that fails to parse, yields an empty object, and that empty
            // object becomes the cache.
            if (!f.exists()) JSONObject() else JSONObject(f.readText())
        }.getOrElse { JSONObject() }
        
        cache = loaded
        return loaded
    }

    /**
     * The data goes to a temporary file first, so a failure part-way through the write leaves the
     * previous file untouched. If rename fails, the temporary file is copied over the target
     * instead.
     */
    private fun persist(ctx: Context) {
        val obj = cache ?: return
        runCatching {
            val f = file(ctx)
            val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
            tmp.writeText(obj.toString())
            if (!tmp.renameTo(f)) {
                tmp.copyTo(f, overwrite = true)
                tmp.delete()
            }
        }
    }

    /**
     * Writes only this fixed set of keys, so any other key in a stored record is dropped whenever
     * the record is rewritten. Null images are stored as JSON null.
     */
    private fun recordToJson(rec: StoredListing): JSONObject = JSONObject()
        .put("sellerId", rec.sellerId)
        .put("sellerUsername", rec.sellerUsername)
        .put("title", rec.title)
        .put("price", rec.price)
        .put("category", rec.category)
        .put("condition", rec.condition)
        .put("description", rec.description)
        .put("location", rec.location)
        .put("locationName", rec.locationName)
        .put("locationType", rec.locationType)
        .put("locationProvince", rec.locationProvince)
        .put("imgB64", rec.imgB64 ?: JSONObject.NULL)
        .put("thumbB64", rec.thumbB64 ?: JSONObject.NULL)
        .put("status", rec.status)
        .put("createdAtMillis", rec.createdAtMillis)
        .put("expireAtMillis", rec.expireAtMillis)

    /**
     * Any exception during parsing yields null, and callers then skip the record. Blank or
     * JSON-null image strings both come back as null.
     */
    private fun recordFromJson(id: String, o: JSONObject): StoredListing? = runCatching {
        StoredListing(
            id = id,
            sellerId = o.optString("sellerId"),
            sellerUsername = o.optString("sellerUsername"),
            title = o.optString("title"),
            price = o.optLong("price"),
            category = o.optString("category", "Lainnya"),
            condition = o.optString("condition", "Bekas"),
            description = o.optString("description"),
            location = o.optString("location"),
            locationName = o.optString("locationName"),
            locationType = o.optString("locationType"),
            locationProvince = o.optString("locationProvince"),
            imgB64 = if (o.isNull("imgB64")) null else o.optString("imgB64").ifBlank { null },
            thumbB64 = if (o.isNull("thumbB64")) null else o.optString("thumbB64").ifBlank { null },
            status = o.optString("status", "active"),
            createdAtMillis = o.optLong("createdAtMillis"),
            // missing expiry falls back to 30 days after creation
            expireAtMillis = o.optLong("expireAtMillis").takeIf { it > 0L } ?: (o.optLong("createdAtMillis") + DORMANT_TTL_MS)
        )
    }.getOrNull()

    /**
     * Creates and attaches an empty "records" object when it is absent, so writes on a fresh store
     * have somewhere to go. Reads use optJSONObject directly instead, so they never add the key.
     */
    private fun recordsObject(o: JSONObject): JSONObject {
        var r = o.optJSONObject(KEY_RECORDS)
        if (r == null) { r = JSONObject(); o.put(KEY_RECORDS, r) }
        return r
    }

    // ── Reads ────────────────────────────────────────────────────────────────

    suspend fun loadAll(ctx: Context): List<StoredListing> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val records = root.optJSONObject(KEY_RECORDS) ?: return@runCatching emptyList<StoredListing>()
                buildList {
                    // The key order of a JSONObject is not fixed, which is why the list is sorted
                    // afterwards.
                    for (id in records.keys()) {
                        // Non-object entries are skipped.
                        val o = records.optJSONObject(id) ?: continue
                        recordFromJson(id, o)?.let { add(it) }
                    }
                }.sortedByDescending { it.createdAtMillis }
            }.getOrDefault(emptyList())
        }
    }

    suspend fun get(ctx: Context, listingId: String): StoredListing? = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val records = root.optJSONObject(KEY_RECORDS)
                val o = records?.optJSONObject(listingId)
                // Null for an unknown id, a store with no records or an unparsable record.
                if (o != null) recordFromJson(listingId, o) else null
            }.getOrNull()
        }
    }

    // ── Writes ────────────────────────────────────────────────────────────────

    suspend fun upsert(ctx: Context, rec: StoredListing): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val records = recordsObject(root)
                records.put(rec.id, recordToJson(rec))
                persist(ctx)
            }
        }
    }

    /**
     * Does nothing when the id is absent or its record cannot be parsed. Otherwise the stored
     * record is rebuilt through StoredListing.withFields and written back whole.
     */
    suspend fun applyFields(ctx: Context, listingId: String, fields: Map<String, Any>): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val records = recordsObject(root)
                val o = records.optJSONObject(listingId) ?: return@runCatching
                val existing = recordFromJson(listingId, o) ?: return@runCatching
                records.put(listingId, recordToJson(existing.withFields(fields)))
                persist(ctx)
            }
        }
    }

    /**
     * Returns the record as written, or null if the id was missing, the record was unparsable or
     * an exception was thrown.
     */
    suspend fun renew(ctx: Context, listingId: String): StoredListing? = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val records = recordsObject(root)
                val o = records.optJSONObject(listingId) ?: return@runCatching null
                val existing = recordFromJson(listingId, o) ?: return@runCatching null
                val renewed = existing.renewed()
                records.put(listingId, recordToJson(renewed))
                persist(ctx)
                renewed
            }.getOrNull()
        }
    }

    suspend fun remove(ctx: Context, listingId: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val root = load(ctx)
                val records = root.optJSONObject(KEY_RECORDS) ?: return@runCatching
                // Persists only when something was actually removed, which avoids rewriting the
                // file for unknown ids.
                if (records.has(listingId)) {
                    records.remove(listingId)
                    persist(ctx)
                }
            }
        }
    }

    suspend fun clearAll(ctx: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Clearing the cache makes the next load read from disk; with the file deleted, that
            // read yields an empty object.
            cache = null
            runCatching { file(ctx).delete() }
            // An explicit Unit makes the lock block, and so the function, return Unit rather than
            // the result of the delete.
            Unit
        }
    }
}
