/*
 * Keeps status records in a single JSON object whose records member maps each status id to a
 * record, loaded into memory once and written back whole after each change. Every public suspend
 * method runs on the IO dispatcher under one mutex. Each one reads through load, which fills the
 * cache on first use, edits the records object in place and then calls persist to write the cached
 * root. recordToJson and recordFromJson convert records, and records that fail to parse are
 * skipped. clearAll resets the cache, so the next load starts from the file again.
 */
package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * StatusStore — persistent on-disk record behind Statuses: one plain JSON file in
 * [android.content.Context.filesDir], a `Mutex`, IO-dispatched suspend helpers, and an
 * in-memory cache. One record per status, keyed by `statusId`.
 *
 * A corrupt or missing file falls back to "no statuses"; errors while reading or writing
 * are swallowed.
 */
object StatusStore {
  private const val FILE_NAME = "status_store.json"
  private const val KEY_RECORDS = "records"

  private val mutex = Mutex()
  /**
   * The same object that callers edit in place, so persist writes exactly what they changed; null
   * until the first load or after clearAll.
   */
  @Volatile private var cache: JSONObject? = null

  private fun file(ctx: Context): File = File(ctx.filesDir, FILE_NAME)

  private fun load(ctx: Context): JSONObject {
    // Once cached, the file is not read again, so changes made to it from outside are not seen
    // until clearAll.
    cache?.let { return it }
    val parsed = runCatching {
      val f = file(ctx)
      if (f.exists()) JSONObject(f.readText()) else JSONObject()
    }.getOrElse { JSONObject() }
    cache = parsed
    return parsed
  }

  private fun persist(ctx: Context) {
    // Nothing has been loaded, so there is nothing to write.
    val root = cache ?: return
    runCatching {
      val target = file(ctx)
      // The data is written to a temporary file and then renamed over the target, so an
      // interrupted write leaves the previous file in place; if the rename fails, the temporary
      // file is copied over the target and then deleted.
      val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
      tmp.writeText(root.toString())
      if (!tmp.renameTo(target)) {
        tmp.copyTo(target, overwrite = true)
        tmp.delete()
      }
    }
  }

  private fun StoredStatus.recordToJson(): JSONObject {
    val viewersJson = JSONObject()
    viewers.forEach { (k, v) -> viewersJson.put(k, v) }
    return JSONObject()
      .put("uid", uid)
      .put("type", type)
      .put("imgB64", imgB64 ?: JSONObject.NULL)
      .put("thumbB64", thumbB64 ?: JSONObject.NULL)
      .put("text", text)
      .put("bgColor", bgColor ?: JSONObject.NULL)
      .put("caption", caption)
      .put("createdAtMillis", createdAtMillis)
      .put("expireAtMillis", expireAtMillis)
      .put("audience", audience?.let { JSONArray(it) } ?: JSONObject.NULL)
      .put("mine", mine)
      .put("viewers", viewersJson)
  }

  /**
   * Any exception while building the record yields null, and every caller skips such records.
   */
  private fun recordFromJson(id: String, json: JSONObject): StoredStatus? = runCatching {
    val viewers = LinkedHashMap<String, Long>()
    json.optJSONObject("viewers")?.let { vo ->
      vo.keys().forEach { k -> viewers[k] = vo.optLong(k, 0L) }
    }
    StoredStatus(
      id = id,
      uid = json.optString("uid"),
      type = json.optString("type", "text"),
      imgB64 = if (json.isNull("imgB64")) null else json.optString("imgB64").ifBlank { null },
      thumbB64 = if (json.isNull("thumbB64")) null else json.optString("thumbB64").ifBlank { null },
      text = json.optString("text"),
      bgColor = if (json.isNull("bgColor")) null else json.optLong("bgColor"),
      caption = json.optString("caption"),
      createdAtMillis = json.optLong("createdAtMillis"),
      expireAtMillis = json.optLong("expireAtMillis"),
      audience = if (json.isNull("audience")) null else json.optJSONArray("audience").let { arr ->
        buildList { for (i in 0 until (arr?.length() ?: 0)) { val s = arr?.optString(i); if (!s.isNullOrBlank()) add(s) } }
      },
      mine = json.optBoolean("mine", false),
      viewers = viewers,
    )
  }.getOrNull()

  /** Returns the records object of [json], creating and attaching an empty one if missing. */
  private fun recordsObject(json: JSONObject): JSONObject {
    var records = json.optJSONObject(KEY_RECORDS)
    if (records == null) {
      records = JSONObject()
      json.put(KEY_RECORDS, records)
    }
    return records
  }

  /** All stored statuses, oldest-first. */
  suspend fun loadAll(ctx: Context): List<StoredStatus> = withContext(Dispatchers.IO) {
    mutex.withLock {
      runCatching {
        val root = load(ctx)
        val records = root.optJSONObject(KEY_RECORDS) ?: return@runCatching emptyList()
        val out = mutableListOf<StoredStatus>()
        for (id in records.keys()) {
          val json = records.optJSONObject(id) ?: continue
          recordFromJson(id, json)?.let { out += it }
        }
        // sortedBy is stable, so records with equal creation times keep their key iteration order.
        out.sortedBy { it.createdAtMillis }
      }.getOrDefault(emptyList())
    }
  }

  /** Upsert keyed on [StoredStatus.id]. Errors are swallowed. */
  suspend fun upsert(ctx: Context, rec: StoredStatus): Unit = withContext(Dispatchers.IO) {
    mutex.withLock {
      runCatching {
        val root = load(ctx)
        val records = recordsObject(root)
        // An incoming record without viewers keeps the viewers already stored for that id.
        val prior = records.optJSONObject(rec.id)?.let { recordFromJson(rec.id, it) }
        // If {a=5} is stored and the incoming record has no viewers, {a=5} is kept; a non-empty
        // incoming map replaces the stored one instead of merging with it.
        val merged = if (prior != null && rec.viewers.isEmpty()) rec.copy(viewers = prior.viewers) else rec
        records.put(rec.id, merged.recordToJson())
        persist(ctx)
      }
    }
  }

  /** Merges [viewers] into the stored record's viewers and persists if anything changed. */
  suspend fun setViewers(ctx: Context, statusId: String, viewers: Map<String, Long>) {
    // An empty map returns before switching dispatcher or taking the lock.
    if (viewers.isEmpty()) return
    withContext(Dispatchers.IO) {
      mutex.withLock {
        runCatching {
          val root = load(ctx)
          val records = recordsObject(root)
          // An unknown or unparseable id leaves the store unchanged.
          val existing = records.optJSONObject(statusId)?.let { recordFromJson(statusId, it) } ?: return@runCatching
          // Incoming values win on shared keys: {a=5} + {a=9, b=3} gives {a=9, b=3}.
          val merged = existing.copy(viewers = existing.viewers + viewers)
          // Data class equality detects that nothing changed, so the file is not rewritten.
          if (merged == existing) return@runCatching
          records.put(statusId, merged.recordToJson())
          persist(ctx)
        }
      }
    }
  }

  /** Delete one record by id. */
  suspend fun remove(ctx: Context, statusId: String): Unit = withContext(Dispatchers.IO) {
    mutex.withLock {
      runCatching {
        val root = load(ctx)
        val records = root.optJSONObject(KEY_RECORDS) ?: return@runCatching
        if (records.has(statusId)) {
          records.remove(statusId)
          persist(ctx)
        }
      }
    }
  }

  /**
   * Delete records whose *createdAt* is at least 24h before [now]. Returns the removed
   * records.
   */
  suspend fun sweepExpired(ctx: Context, now: Long = System.currentTimeMillis()): List<StoredStatus> = withContext(Dispatchers.IO) {
    mutex.withLock {
      runCatching {
        val root = load(ctx)
        val records = root.optJSONObject(KEY_RECORDS) ?: return@runCatching emptyList()
        val dead = mutableListOf<StoredStatus>()
        // The keys are copied into a list first because the loop removes entries from the same
        // object it is iterating over.
        for (id in buildList { val it = records.keys(); while (it.hasNext()) add(it.next()) }) {
          // Records that fail to parse are left in the store.
          val rec = records.optJSONObject(id)?.let { recordFromJson(id, it) } ?: continue
          // 24 hours after creation
          if (rec.createdAtMillis + StoredStatus.WINDOW_MS <= now) {
            // The boundary counts as expired: a record created at 1000 is removed when now is 1000
            // + WINDOW_MS.
            records.remove(id)
            dead += rec
          }
        }
        // The file is written once, after all removals.
        if (dead.isNotEmpty()) persist(ctx)
        dead
      }.getOrDefault(emptyList())
    }
  }

  /** Drops the cache and deletes the store file. */
  suspend fun clearAll(ctx: Context): Unit = withContext(Dispatchers.IO) {
    mutex.withLock {
      cache = null
      // A failed delete is ignored; because the cache was already cleared, the next load reads
      // whatever file remains, or starts empty.
      runCatching { file(ctx).delete() }
    }
  }
}
