/*
 * Turns loosely typed org.json documents into the app's Kotlin models for invites, user profiles,
 * chats, messages, statuses and listings. Each toX extension reads its fields through the private
 * jStr/jLong/jBool/jDate readers, which give Kotlin null for a key that is absent or JSON null,
 * and then applies a default for each field. Dates go through parseDateValue, and collection
 * fields go through strList, contactBookList, longMap and dateMap, which drop wrong-typed entries
 * instead of throwing. pairIdOf sorts the two UIDs, so ("b","a") and ("a","b") both give "a_b".
 */
package app.sendi.chat

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/** ID pair DM deterministik = UID dua pihak, diurutkan, digabung "_". */
fun pairIdOf(a: String, b: String): String = listOf(a, b).sorted().joinToString("_")

/** Undangan kontak (dokumen invites/{pairId}). */
data class Invite(
  val pairId: String,
  val fromUid: String = "",
  val toUid: String = "",
  val status: String = "pending", // pending | accepted | rejected
  val createdAt: Date? = null,
  val decidedAt: Date? = null,
  val fromName: String = "",
  val fromFile: Boolean = false,
  val fromAi: Boolean = false,
  val fromOfficial: Boolean = false
)

/** Relasi dua kontak yang saling menerima (dokumen rels/{pairId}). */
data class Rel(val pairId: String)

/* --------- Parsing tanggal: epoch ms, string ISO, atau objek timestamp --------- */
fun parseDateValue(v: Any?): Date? = when (v) {
  // Numbers are epoch milliseconds. For objects, a timestampValue that is missing or cannot be
  // parsed falls through to the seconds fields. A seconds value is parsed as milliseconds first
  // and then multiplied by 1000, so {"_seconds":1700000000} gives time 1700000000000. Any
  // nanosecond field is ignored.
  null, JSONObject.NULL -> null
  is Number -> Date(v.toLong())
  is String -> v.trim().let { s ->
    s.toLongOrNull()?.let { Date(it) } ?: runCatching { Date(Instant.parse(s).toEpochMilli()) }.getOrElse {
      // A string of digits is read as epoch milliseconds. Other text goes to Instant.parse, which
      // handles forms ending in Z. If that fails, OffsetDateTime.parse handles forms with an
      // offset such as +07:00. When both fail the result is null and no exception escapes.
      runCatching { Date(OffsetDateTime.parse(s).toInstant().toEpochMilli()) }.getOrNull()
    }
  }
  // Field pertama yang ada dipakai: timestampValue, lalu _seconds, lalu seconds (dalam detik)
  is JSONObject -> v.opt("timestampValue")?.let { parseDateValue(it) }
    ?: parseDateValue(v.opt("_seconds") ?: v.opt("seconds"))?.let { Date(it.time * 1000L) }
  else -> null
}

/* --------- Helper baca JSONObject → tipe Kotlin ---------
 * JSON absen/null harus jadi null (bukan "null") supaya default nullable konsisten.
 */
private fun JSONObject.jStr(k: String): String? =
  if (has(k) && !isNull(k)) opt(k)?.toString() else null
/**
 * Accepts a JSON number, with any fraction cut off by toLong, or a whole-number string such as
 * "42". Text like "4.5" or "abc" gives null, so the caller's default applies.
 */
private fun JSONObject.jLong(k: String): Long? =
  if (has(k) && !isNull(k)) (opt(k) as? Number)?.toLong() ?: optString(k).toLongOrNull() else null
/**
 * Only a real boolean or the exact text "true" or "false" counts. Values like 1 or "yes" give null
 * and fall back to the caller's default.
 */
private fun JSONObject.jBool(k: String): Boolean? =
  if (has(k) && !isNull(k)) (opt(k) as? Boolean) ?: optString(k).toBooleanStrictOrNull() else null
/**
 * The absence and null check runs first, so parseDateValue only sees a value that is present and
 * not null.
 */
private fun JSONObject.jDate(k: String): Date? = if (has(k) && !isNull(k)) parseDateValue(opt(k)) else null

/**
 * Copies the elements by index with opt, so JSON nulls inside the array come through as
 * JSONObject.NULL, and later type filters drop them.
 */
private fun jsonArrayToList(arr: JSONArray?): List<Any?> =
  if (arr == null) emptyList() else (0 until arr.length()).map { arr.opt(it) }

/** Array/list → hanya elemen string. */
private fun strList(v: Any?): List<String> = when (v) {
  is JSONArray -> jsonArrayToList(v).filterIsInstance<String>()
  is List<*> -> v.filterIsInstance<String>()
  else -> emptyList()
}

/** Daftar kontak: [{uid, pin, savedName, addedAt}]; entri tanpa uid dilewati. */
private fun contactBookList(v: Any?): List<ContactEntry> = when (v) {
  is JSONArray -> jsonArrayToList(v)
  is List<*> -> v
  else -> emptyList()
}.mapNotNull { raw ->
  when (raw) {
    is JSONObject -> raw.jStr("uid")?.let { uid ->
      ContactEntry(uid, raw.jStr("pin").orEmpty(), raw.jStr("savedName").orEmpty(), raw.jDate("addedAt"))
    }
    is Map<*, *> -> (raw["uid"] as? String)?.let { uid ->
      ContactEntry(uid, raw["pin"] as? String ?: "", raw["savedName"] as? String ?: "", parseDateValue(raw["addedAt"]))
    }
    else -> null
  }
}

/**
 * Keeps only values that are JSON numbers, so {"u1":3,"u2":"5"} gives {u1=3}. Input that is not an
 * object gives an empty map.
 */
private fun longMap(v: Any?): Map<String, Long> {
  if (v !is JSONObject) return emptyMap()
  val out = mutableMapOf<String, Long>()
  for (k in v.keys()) (v.opt(k) as? Number)?.let { out[k] = it.toLong() }
  return out
}
/**
 * Each value goes through parseDateValue. A key whose value cannot be parsed is left out, so a key
 * can be present in the JSON yet missing from the result.
 */
private fun dateMap(v: Any?): Map<String, Date> {
  if (v !is JSONObject) return emptyMap()
  val out = mutableMapOf<String, Date>()
  for (k in v.keys()) parseDateValue(v.opt(k))?.let { out[k] = it }
  return out
}

/* ----------------------------- Parser dokumen (JSON) ----------------------------- */

fun JSONObject.toInvite(pairIdHint: String = "") = Invite(
  pairId = jStr("pairId") ?: jStr("id") ?: pairIdHint,
  fromUid = jStr("fromUid").orEmpty(),
  toUid = jStr("toUid").orEmpty(),
  status = jStr("status") ?: "pending",
  createdAt = jDate("createdAt"),
  decidedAt = jDate("decidedAt"),
  fromName = jStr("fromName").orEmpty(),
  fromFile = jBool("fromFile") ?: false,
  fromAi = jBool("fromAi") ?: false,
  fromOfficial = jBool("fromOfficial") ?: false
)

/**
 * The uid comes from the argument and never from the JSON. The three visibility fields default to
 * "everyone" and statusPrivacy defaults to "contacts". readReceipts is the only flag here that
 * defaults to true. A blank photo becomes null.
 */
fun JSONObject.toUserProfile(id: String) = UserProfile(
  uid = id,
  username = jStr("username").orEmpty(),
  pin = jStr("pin").orEmpty(),
  e2eKey = jStr("e2eKey").orEmpty(),
  displayName = jStr("displayName").orEmpty(),
  about = jStr("about").orEmpty(),
  photoB64 = jStr("photoB64")?.takeIf { it.isNotBlank() },
  photoVisibility = jStr("photoVisibility") ?: "everyone",
  aboutVisibility = jStr("aboutVisibility") ?: "everyone",
  lastSeenVisibility = jStr("lastSeenVisibility") ?: "everyone",
  readReceipts = jBool("readReceipts") ?: true,
  online = jBool("online") ?: false,
  lastSeen = jDate("lastSeen"),
  contacts = strList(opt("contacts")),
  contactBook = contactBookList(opt("contactBook")),
  blocked = strList(opt("blocked")),
  statusPrivacy = jStr("statusPrivacy") ?: "contacts",
  statusExcept = strList(opt("statusExcept")),
  statusOnly = strList(opt("statusOnly")),
  favorites = strList(opt("favorites")),
  lastListingLocation = jStr("lastListingLocation").orEmpty(),
  mood = jStr("mood").orEmpty(),
  statusUpdatedAt = jLong("statusUpdatedAt") ?: 0L,
  machineRole = jStr("machineRole").orEmpty(),
  isAi = jBool("isAi") ?: false,
  official = jBool("official") ?: false,
  aiContactEffect = jBool("aiContactEffect") ?: false
)

/**
 * The id is looked up in order: "id", then "_id", then idHint. A document with no type is treated
 * as "dm".
 */
fun JSONObject.toChatItem(idHint: String = "") = ChatItem(
  id = jStr("id") ?: jStr("_id") ?: idHint,
  type = jStr("type") ?: "dm",
  members = strList(opt("members")),
  admins = strList(opt("admins")),
  name = jStr("name").orEmpty(),
  createdBy = jStr("createdBy").orEmpty(),
  lastMessage = jStr("lastMessage").orEmpty(),
  lastMessageId = jStr("lastMessageId"),
  lastSenderId = jStr("lastSenderId").orEmpty(),
  lastAt = jDate("lastAt"),
  unread = longMap(opt("unread")),
  typing = dateMap(opt("typing")),
  archivedBy = strList(opt("archivedBy")),
  deliveredAt = dateMap(opt("deliveredAt")),
  readAt = dateMap(opt("readAt")),
  clearedAt = dateMap(opt("clearedAt")),
  pinnedBy = strList(opt("pinnedBy")),
  photoB64 = jStr("photoB64")?.takeIf { it.isNotBlank() }
)

/**
 * Blank image, thumbnail and replyToId strings become null. statusId and listingId keep an empty
 * string as given.
 */
fun JSONObject.toMessageItem(idHint: String = "") = MessageItem(
  id = jStr("id") ?: idHint,
  senderId = jStr("senderId").orEmpty(),
  type = jStr("type") ?: "text",
  text = jStr("text").orEmpty(),
  imgB64 = jStr("imgB64")?.takeIf { it.isNotBlank() },
  thumbB64 = jStr("thumbB64")?.takeIf { it.isNotBlank() },
  createdAt = jDate("createdAt"),
  deletedForAll = jBool("deletedForAll") ?: false,
  statusId = jStr("statusId"),
  statusSnippet = jStr("statusSnippet").orEmpty(),
  listingId = jStr("listingId"),
  replyToId = jStr("replyToId")?.takeIf { it.isNotBlank() },
  replyToSenderId = jStr("replyToSenderId").orEmpty(),
  replyToThumbB64 = jStr("replyToThumbB64")?.takeIf { it.isNotBlank() }
)

/**
 * audience is null when the key is absent or JSON null, but an empty list when the array is empty.
 * ackedBy set to JSON null still gives an empty list, because strList returns empty for non-array
 * input.
 */
fun JSONObject.toStatusItem(idHint: String = "") = StatusItem(
  id = jStr("id") ?: idHint,
  uid = jStr("uid").orEmpty(),
  type = jStr("type") ?: "text",
  imgB64 = jStr("imgB64")?.takeIf { it.isNotBlank() },
  thumbB64 = jStr("thumbB64")?.takeIf { it.isNotBlank() },
  text = jStr("text").orEmpty(),
  bgColor = jLong("bgColor"),
  caption = jStr("caption").orEmpty(),
  createdAt = jDate("createdAt"),
  audience = if (has("audience") && !isNull("audience")) strList(opt("audience")) else null,
  expireAt = jDate("expireAt"),
  ackedBy = if (has("ackedBy")) strList(opt("ackedBy")) else emptyList(),
  retractedAt = jDate("retractedAt")
)

/**
 * price falls back to 0 when it is missing or not a whole number. category and condition fall back
 * to fixed text labels, and status falls back to "active".
 */
fun JSONObject.toListingItem(idHint: String = "") = ListingItem(
  id = jStr("id") ?: idHint,
  sellerId = jStr("sellerId").orEmpty(),
  sellerUsername = jStr("sellerUsername").orEmpty(),
  title = jStr("title").orEmpty(),
  price = jLong("price") ?: 0,
  category = jStr("category") ?: "Lainnya",
  condition = jStr("condition") ?: "Bekas",
  description = jStr("description").orEmpty(),
  location = jStr("location").orEmpty(),
  locationName = jStr("locationName").orEmpty(),
  locationType = jStr("locationType").orEmpty(),
  locationProvince = jStr("locationProvince").orEmpty(),
  imgB64 = jStr("imgB64")?.takeIf { it.isNotBlank() },
  thumbB64 = jStr("thumbB64")?.takeIf { it.isNotBlank() },
  status = jStr("status") ?: "active",
  createdAt = jDate("createdAt")
)
