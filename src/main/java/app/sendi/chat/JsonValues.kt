/*
 * Recursively converts Kotlin maps, lists and scalar values into org.json values, so nested
 * structures become JSONObject and JSONArray trees.
 */
package app.sendi.chat

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mengubah Map Kotlin jadi JSONObject biasa; nilai-nilainya dikonversi rekursif
 * lewat [jsonValue].
 */
fun jsonOfMap(map: Map<String, Any?>): JSONObject {
    val json = JSONObject()
    map.forEach { (k, v) -> json.put(k, jsonValue(v)) }
    return json
}

/**
 * Numbers other than Int and Long are truncated to Long, so 2.7 becomes 2. Dates become epoch
 * milliseconds, map keys are stringified, and any other value becomes its toString.
 */
fun jsonValue(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is JSONObject, is JSONArray, is String, is Boolean, is Int, is Long -> v
    is Number -> v.toLong()
    is Date -> v.time
    is Map<*, *> -> {
        val o = JSONObject()
        v.forEach { (kk, vv) -> o.put(kk.toString(), jsonValue(vv)) }
        o
    }
    is List<*> -> {
        val a = JSONArray()
        v.forEach { a.put(jsonValue(it)) }
        a
    }
    else -> v.toString()
}
