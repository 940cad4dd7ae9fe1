/*
 * Loads the tab-separated region list from the app assets once, keeps it in memory, and answers
 * autocomplete and lookup queries against it. Every query reads through all(), which loads the
 * list on first use.
 */
package app.sendi.chat

import android.content.Context

/**
 * Master wilayah dari asset `wilayah.tsv`. Dimuat sekali, di-cache memori.
 */
object Regions {
    @Volatile private var cache: List<Region>? = null

    fun all(context: Context): List<Region> {
        // Lock-free fast path; the volatile field makes a list stored by another thread visible
        // here.
        cache?.let { return it }
        return synchronized(this) {
            // Re-checks inside the lock so threads racing past the fast path load the asset only
            // once.
            cache ?: load(context).also { cache = it }
        }
    }

    private fun load(context: Context): List<Region> = try {
        context.assets.open("wilayah.tsv").bufferedReader().useLines { lines ->
            lines.mapNotNull { line ->
                val parts = line.split("\t")
                // Drops lines without exactly three tab fields or with a blank name.
                if (parts.size != 3 || parts[0].isBlank()) null
                else Region(parts[0].trim(), parts[1].trim(), parts[2].trim())
            }.toList()
        }
    } catch (e: Exception) {
        // On a read failure the empty list is cached, so loading is not retried.
        emptyList()
    }

    /** Cari wilayah untuk autocomplete: prefix (nama) diprioritaskan, lalu kandungan. */
    fun search(context: Context, query: String, limit: Int = 8): List<Region> {
        val q = query.trim().lowercase()
        if (q.length < 2) return emptyList()
        val all = all(context)
        val prefix = all.filter { it.name.lowercase().startsWith(q) }
        val contains = all.filter { it.name.lowercase().contains(q) && !it.name.lowercase().startsWith(q) }
        // For "ba", names starting with "ba" come before names containing it later, capped at
        // limit.
        return (prefix + contains).take(limit)
    }

    /** Cocokkan wilayah tepat (nama+tipe+provinsi). */
    fun find(context: Context, name: String, type: String, province: String): Region? =
        all(context).firstOrNull {
            it.name.equals(name, true) && it.type.equals(type, true) && it.province.equals(province, true)
        }

    /** Cocokkan wilayah dari nama saja (entri pertama yang cocok). */
    fun findByName(context: Context, name: String): Region? {
        val key = name.trim()
        return all(context).firstOrNull { it.name.equals(key, true) }
    }
}
