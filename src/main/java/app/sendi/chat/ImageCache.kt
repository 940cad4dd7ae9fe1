package app.sendi.chat

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Photo cache: decoded bitmaps in a size-bounded memory LRU, plus a disk cache keyed by the
 * SHA-256 of the photo's base64 content.
 *
 * Every photo additionally persists to durable per-identity media storage (separate
 * from this evictable cache): SendiApp/Media/<category>/<identity>.jpg under the external
 * media dir, falling back to internal storage while external storage is unavailable.
 */
internal object ImageCache {
    private const val DIR_NAME = "imgcache"
    private const val MEDIA_DIR_NAME = "media"
    private const val CLEARED_PREFS = "cleared_media"
    private const val CLEARED_KEY = "identities"
    /**
     * 200 MiB = 209,715,200 bytes; pruning starts above this.
     */
    private const val MAX_MEDIA_BYTES = 200L * 1024L * 1024L
    private const val PRUNE_MEDIA_TARGET_BYTES = 150L * 1024L * 1024L

    // Bumped whenever cached photos are cleared, so photo UI reloads.
    var cacheGeneration by mutableIntStateOf(0)
        private set

    enum class MediaCategory(val folderName: String) {
        CHAT("SendiApp Images"),
        STATUS("SendiApp Status"),
        MARKETPLACE("SendiApp Marketplace"),
        PROFILE("SendiApp Profile"),
        /**
         * The empty folder name maps this category onto its parent directory.
         */
        OTHER("")
    }

    /**
     * Never returns OTHER; any identity without a known prefix is CHAT. The underscore survives
     * sanitize, so prefixes still match on file names.
     */
    fun categoryOf(identity: String): MediaCategory = when {
        identity.startsWith("status_") -> MediaCategory.STATUS
        identity.startsWith("listing_") -> MediaCategory.MARKETPLACE
        identity.startsWith("avatar_") -> MediaCategory.PROFILE
        else -> MediaCategory.CHAT
    }

    private fun clearedPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(CLEARED_PREFS, Context.MODE_PRIVATE)

    // Identities whose media was cleared by the user.
    fun clearedIdentities(context: Context): Set<String> = runCatching {
        // Copied because the set returned by SharedPreferences must not be modified.
        clearedPrefs(context).getStringSet(CLEARED_KEY, emptySet())?.toSet() ?: emptySet()
    }.getOrDefault(emptySet())

    fun isCleared(context: Context, identity: String): Boolean = identity in clearedIdentities(context)

    internal fun addCleared(context: Context, identities: Collection<String>) {
        if (identities.isEmpty()) return
        runCatching {
            // Writes a new set rather than changing the stored one.
            clearedPrefs(context).edit().putStringSet(CLEARED_KEY, clearedIdentities(context) + identities).apply()
        }
    }

    internal fun removeCleared(context: Context, identity: String) {
        runCatching {
            val current = clearedIdentities(context)
            if (identity in current) {
                // Writes only when the identity is present, avoiding a needless commit.
                clearedPrefs(context).edit().putStringSet(CLEARED_KEY, current - identity).apply()
            }
        }
    }

    private fun resetCleared(context: Context) {
        runCatching { clearedPrefs(context).edit().remove(CLEARED_KEY).apply() }
    }

    // Identities stored for one category; OTHER lists the disk cache entries.
    internal fun storedIdentitiesOf(context: Context, category: MediaCategory): Set<String> {
        val out = mutableSetOf<String>()
        runCatching {
            if (category == MediaCategory.OTHER) {
                File(context.cacheDir, DIR_NAME).listFiles()
                    ?.filter { it.isFile }
                    ?.forEach { out.add(it.nameWithoutExtension) }
                return out
            }
            categoryDir(context, category).listFiles()
                ?.filter { it.isFile && it.extension.equals("jpg", true) }
                ?.forEach { out.add(it.nameWithoutExtension) }
            File(context.filesDir, MEDIA_DIR_NAME).listFiles()
                ?.filter { it.isFile && categoryOf(it.nameWithoutExtension) == category }
                ?.forEach { out.add(it.nameWithoutExtension) }
        }
        return out
    }

    internal fun allStoredIdentities(context: Context): Set<String> =
        MediaCategory.values().flatMapTo(LinkedHashSet()) { storedIdentitiesOf(context, it) }

    // SharedPreferences-free SendiApp root in the first available external media dir.
    // Null while external storage is unavailable.
    internal fun externalSendiRoot(context: Context): File? = runCatching {
        // externalMediaDirs can contain null entries for unavailable volumes.
        context.externalMediaDirs.firstOrNull { it != null }?.let { File(it, "SendiApp") }
    }.getOrNull()

    private fun isExternalBase(context: Context): Boolean = externalSendiRoot(context) != null

    // App media dir: SendiApp/Media/<category> on external storage; internal storage
    // only while external storage is unavailable.
    internal fun categoryDir(context: Context, category: MediaCategory): File {
        val base = externalSendiRoot(context)
        // In the internal fallback, category folders sit inside the same dir as legacy flat files.
        return if (base != null) File(File(base, "Media"), category.folderName)
        else File(File(context.filesDir, MEDIA_DIR_NAME), category.folderName)
    }

    // Replaces every character outside [A-Za-z0-9_-] with "_" for use as a file name.
    private fun sanitize(identity: String): String = identity.replace(Regex("[^A-Za-z0-9_-]"), "_")

    internal fun mediaFile(context: Context, identity: String): File =
        File(categoryDir(context, categoryOf(identity)), "${sanitize(identity)}.jpg")

    // Media roots to back up, tagged by source: "ext" = the external SendiApp/Media tree,
    // "int" = internal storage.
    fun backupRoots(context: Context): List<Pair<String, File>> {
        val out = mutableListOf<Pair<String, File>>()
        runCatching {
            externalSendiRoot(context)?.let { root ->
                val dir = File(root, "Media")
                // Only directories that already exist are backed up.
                if (dir.isDirectory) out.add("ext" to dir)
            }
        }
        runCatching {
            val dir = File(context.filesDir, MEDIA_DIR_NAME)
            if (dir.isDirectory) out.add("int" to dir)
        }
        return out
    }

    // The destination root for a restored file, chosen by its source tag.
    fun restoreRootDir(context: Context, prefix: String): File? = runCatching {
        // An "ext" backup restored without external storage lands in internal storage.
        when (prefix) {
            "ext" -> externalSendiRoot(context)?.let { File(it, "Media") }
                // external storage unavailable: fall back to internal storage
                ?: File(context.filesDir, MEDIA_DIR_NAME)
            else -> File(context.filesDir, MEDIA_DIR_NAME)
        }
    }.getOrNull()

    // Flat internal layout used before the category dirs.
    internal fun legacyMediaFile(context: Context, identity: String): File =
        File(File(context.filesDir, MEDIA_DIR_NAME), "${sanitize(identity)}.jpg")

    internal fun scanFileRaw(context: Context, file: File) {
        runCatching {
            // Internal storage is app-private, so it is never scanned into the gallery.
            if (!isExternalBase(context)) return // internal = app-private: no scanner, not gallery media
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
        }
    }

    internal fun scanMediaFile(context: Context, file: File) {
        if (!MediaPrefs.showInGallery(context)) return // setting off: keep it out of every gallery index
        scanFileRaw(context, file)
    }

    suspend fun mediaExists(context: Context, identity: String): Boolean = withContext(Dispatchers.IO) {
        mediaFile(context, identity).let { it.isFile && it.length() > 0L } ||
            legacyMediaFile(context, identity).let { it.isFile && it.length() > 0L }
    }

    // Durable per-identity copy of a photo envelope. Idempotent: an existing file is kept.
    // Cleared identities are skipped unless explicitly downloaded. Returns whether the
    // durable copy now exists.
    suspend fun persistEnvelope(
        context: Context,
        identity: String,
        b64: String,
        explicitDownload: Boolean = false,
    ): Boolean = withContext(Dispatchers.IO) {
        // Un-clearing first lets the isCleared check below pass for a user-requested download.
        if (explicitDownload) removeCleared(context, identity)
        if (isCleared(context, identity)) return@withContext false
        val target = mediaFile(context, identity)
        val legacy = legacyMediaFile(context, identity)
        // Idempotent path: the file already exists, and any legacy duplicate is dropped so only
        // one copy remains.
        if (target.let { it.isFile && it.length() > 0L }) {
            if (legacy.isFile) legacy.delete()
            return@withContext true
        }
        runCatching {
            // An envelope that cannot be opened writes nothing and reports false.
            val plain = PhotoCrypto.open(b64) ?: return@runCatching false
            if (writeBytes(target, plain)) {
                if (legacy.isFile) legacy.delete()
                scanMediaFile(context, target)
                // Runs after every new durable file, which can delete older media, including in
                // other categories.
                pruneMedia(context)
                true
            } else false
        }.getOrDefault(false)
    }

    // Best on-disk source file for one identity: category dir first, legacy dir fallback.
    suspend fun localFileFor(context: Context, identity: String): File? = withContext(Dispatchers.IO) {
        val target = mediaFile(context, identity)
        if (target.isFile && target.length() > 0L) return@withContext target
        // Removes an empty leftover at the category path before trying the legacy file.
        target.delete()
        val legacy = legacyMediaFile(context, identity)
        if (legacy.isFile && legacy.length() > 0L) legacy else null
    }

    // Copy the durable copy to the shared Pictures/SendiApp gallery bucket. Never moves
    // the source. Throws when no local copy exists or the gallery export fails.
    suspend fun exportToGallery(context: Context, identity: String, displayName: String): Uri =
        withContext(Dispatchers.IO) {
            val src = mediaFile(context, identity)
            val fallback = legacyMediaFile(context, identity)
            // The category file is preferred over the legacy flat file. Zero-length files count as
            // missing.
            val input = when {
                src.isFile && src.length() > 0L -> src.inputStream()
                fallback.isFile && fallback.length() > 0L -> fallback.inputStream()
                else -> throw java.io.FileNotFoundException("No local copy of $identity")
            }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/SendiApp")
            }
            val resolver = context.contentResolver
            // The source is closed on every path. Any failure deletes the inserted MediaStore row so
            // no empty gallery entry is left, then rethrows.
            input.use {
                val destination = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw java.io.IOException("Gallery export is unavailable on this device")
                try {
                    resolver.openOutputStream(destination)?.use { out ->
                        input.copyTo(out)
                    } ?: throw java.io.IOException("Gallery export stream is unavailable")
                    destination
                } catch (e: Throwable) {
                    resolver.delete(destination, null, null)
                    throw e
                }
            }
        }

    // Toggle "show in gallery": apply to existing files now, new files follow via scanMediaFile.
    suspend fun applyGalleryVisibility(context: Context, visible: Boolean) {
        withContext(Dispatchers.IO) {
            fun walk(dir: File) {
                // Hiding puts a .nomedia file in the folder and rescans its files, so the scanner
                // drops their MediaStore entries; deleting an entry would delete the file too.
                val noMedia = File(dir, ".nomedia")
                if (visible) noMedia.delete() else if (dir.isDirectory) runCatching { noMedia.createNewFile() }
                dir.listFiles()?.filter { it.isFile && it != noMedia }?.forEach {
                    scanFileRaw(context, it)
                }
            }
            // OTHER has an empty folderName, so categoryDir(OTHER) resolves to the Media root
            // itself. It is excluded here and in pruning and clearing for that reason.
            MediaCategory.values().filter { it != MediaCategory.OTHER }.forEach { walk(categoryDir(context, it)) }
        }
    }

    // Moves files from the flat internal media dir into the category dirs.
    suspend fun migrateIfNeeded(context: Context) {
        withContext(Dispatchers.IO) {
            runCatching {
                fun move(file: File) {
                    if (!(file.isFile && file.extension.equals("jpg", true))) return
                    // The file name is already sanitized, and sanitizing it again leaves it
                    // unchanged.
                    val target = mediaFile(context, file.nameWithoutExtension)
                    // A non-empty copy already in place makes the flat file redundant.
                    if (target.isFile && target.length() > 0L) {
                        file.delete()
                        return
                    }
                    if (copyFile(file, target)) {
                        file.delete()
                        // Scans only when the gallery setting is on, matching scanMediaFile.
                        if (MediaPrefs.showInGallery(context)) scanFileRaw(context, target)
                    }
                }
                File(context.filesDir, MEDIA_DIR_NAME).listFiles()?.forEach { move(it) }
            }
        }
    }

    internal fun writeBytes(file: File, bytes: ByteArray): Boolean = runCatching {
        file.parentFile?.mkdirs()
        file.outputStream().use { it.write(bytes) }
        // A short write reports failure even though the file exists.
        file.length() == bytes.size.toLong()
    }.getOrDefault(false)

    internal fun copyFile(from: File, to: File): Boolean = runCatching {
        to.parentFile?.mkdirs()
        from.inputStream().use { input -> to.outputStream().use { output -> input.copyTo(output) } }
        // Only checks that something was copied, not the full length.
        to.length() > 0L
    }.getOrDefault(false)

    // Once durable media exceeds MAX_MEDIA_BYTES, deletes oldest files by category until
    // the total is down to PRUNE_MEDIA_TARGET_BYTES.
    internal fun pruneMedia(context: Context) {
        runCatching {
            val byCategory = LinkedHashMap<MediaCategory, MutableList<File>>()
            MediaCategory.values().filter { it != MediaCategory.OTHER }.forEach { category ->
                categoryDir(context, category).listFiles()?.filter { it.isFile }?.forEach { file ->
                    byCategory.getOrPut(category) { mutableListOf() }.add(file)
                }
            }
            File(context.filesDir, MEDIA_DIR_NAME).listFiles()?.filter { it.isFile }?.forEach { file ->
                byCategory.getOrPut(categoryOf(file.nameWithoutExtension)) { mutableListOf() }.add(file)
            }
            // Counts category dirs plus loose files in the flat internal dir. Subfolders there are
            // filtered out by isFile, so internal-fallback category folders are not counted twice.
            var total = byCategory.values.sumOf { list -> list.sumOf { it.length() } }
            // Hysteresis: nothing is pruned until the total passes 200 MiB, then files go until it
            // reaches 150 MiB. Example: at 210 MiB at least 60 MiB is removed, so the next writes
            // do not prune again at once.
            if (total <= MAX_MEDIA_BYTES) return
            // Eviction order: marketplace → status → profile → chat.
            val order = listOf(
                MediaCategory.MARKETPLACE, MediaCategory.STATUS, MediaCategory.PROFILE, MediaCategory.CHAT,
            )
            for (cat in order) {
                if (total <= PRUNE_MEDIA_TARGET_BYTES) return
                val files = byCategory[cat] ?: continue
                // Oldest first within a category. A category is exhausted before the next one in
                // the order is touched.
                for (file in files.sortedBy { it.lastModified() }) {
                    if (total <= PRUNE_MEDIA_TARGET_BYTES) break
                    total -= file.length()
                    file.delete()
                }
            }
        }
    }

    /**
     * maxSize is in KB to match sizeOf. Example: a 256 MiB heap gives 262144 KB / 8 = 32768 KB.
     */
    internal val memory: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024L).toInt()) / 8, // ~1/8 heap, KB units
    ) {
        // At least 1 so a sub-KB bitmap still counts toward the limit.
        override fun sizeOf(key: String, value: Bitmap): Int =
            (value.allocationByteCount / 1024).coerceAtLeast(1)
    }

    /**
     * maxDim is part of the key, so each downsampled size of one photo is cached separately.
     */
    fun memoryKey(b64: String, maxDim: Int): String = "${sha256Hex(b64)}:$maxDim"

    fun memoryGet(key: String): Bitmap? = memory[key]

    private fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // 32 bytes give 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun contentKey(b64: String): String = sha256Hex(b64)

    /**
     * Named by content hash, so identical envelopes share one entry.
     */
    internal fun diskFile(context: Context, b64: String): File =
        File(File(context.cacheDir, DIR_NAME), "${sha256Hex(b64)}.jpg")

    // Memory first, then the durable media copy, then the disk cache; the envelope is
    // opened only when neither file exists. The decoded bitmap is downsampled to maxDim.
    suspend fun load(context: Context, key: String, b64: String, maxDim: Int, mediaKey: String? = null): Bitmap? =
        withContext(Dispatchers.IO) {
            memory[key]?.let { return@withContext it }
            runCatching {
                val durable = mediaKey?.let { id ->
                    listOf(mediaFile(context, id), legacyMediaFile(context, id))
                        .firstOrNull { it.isFile && it.length() > 0L }
                }
                val cached = diskFile(context, b64)
                val bytes = when {
                    // The durable copy wins and is read only when mediaKey is given. The disk
                    // cache is written only after opening the envelope.
                    durable != null -> durable.readBytes()
                    cached.isFile && cached.length() > 0L -> cached.readBytes()
                    else -> PhotoCrypto.open(b64)?.also { writeBytes(cached, it) } ?: return@runCatching null
                }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Decodes only the dimensions into bounds; no pixels are allocated here.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Halves the decode only while both sides stay at or above maxDim, so neither side
                // drops below it. Example: 4000x3000 with maxDim 1000 gives sample 2 (2000>=1000,
                // 1500>=1000), then stops at 4 (750<1000), decoding 2000x1500. maxDim <= 0 or
                // failed bounds (outWidth -1) keep sample 1.
                while (maxDim > 0 &&
                    bounds.outWidth / (sample * 2) >= maxDim && bounds.outHeight / (sample * 2) >= maxDim
                ) {
                    sample *= 2
                }
                val bitmap = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample },
                ) ?: return@runCatching null
                memory.put(key, bitmap)
                bitmap
            }.getOrNull()
        }

    /**
     * Clears the cleared mark so the identity can be persisted again. The memory and disk caches
     * keep their entries.
     */
    suspend fun evict(context: Context, identity: String) {
        removeCleared(context, identity)
        withContext(Dispatchers.IO) {
            runCatching {
                mediaFile(context, identity).delete()
                legacyMediaFile(context, identity).delete()
            }
        }
    }

    data class StorageUsage(val chat: Long, val status: Long, val marketplace: Long, val profile: Long, val other: Long) {
        val total: Long get() = chat + status + marketplace + profile + other
        fun of(category: MediaCategory): Long = when (category) {
            MediaCategory.CHAT -> chat
            MediaCategory.STATUS -> status
            MediaCategory.MARKETPLACE -> marketplace
            MediaCategory.PROFILE -> profile
            MediaCategory.OTHER -> other
        }
    }

    // Total size of all files below dir; 0 on any error.
    internal fun dirBytes(dir: File): Long =
        runCatching { dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }.getOrDefault(0L)

    // Per-category storage breakdown. OTHER = the disk cache dir.
    suspend fun usage(context: Context): StorageUsage = withContext(Dispatchers.IO) {
        runCatching {
            // Only loose files in the flat dir count as legacy, not its subfolders.
            val legacy = File(context.filesDir, MEDIA_DIR_NAME).listFiles()?.filter { it.isFile }.orEmpty()
            fun bytesOf(category: MediaCategory): Long =
                dirBytes(categoryDir(context, category)) +
                    legacy.filter { categoryOf(it.nameWithoutExtension) == category }.sumOf { it.length() }
            StorageUsage(
                chat = bytesOf(MediaCategory.CHAT),
                status = bytesOf(MediaCategory.STATUS),
                marketplace = bytesOf(MediaCategory.MARKETPLACE),
                profile = bytesOf(MediaCategory.PROFILE),
                other = dirBytes(File(context.cacheDir, DIR_NAME)),
            )
        }.getOrDefault(StorageUsage(0, 0, 0, 0, 0))
    }

    // Clear one category's cached photos, including its legacy flat-dir files.
    // Generation bump forces all photo UI to reload from disk.
    suspend fun clearCategory(context: Context, category: MediaCategory) {
        withContext(Dispatchers.IO) {
            // Listed before deletion; once the files are gone the identities can no longer be
            // found.
            val doomed = storedIdentitiesOf(context, category)
            if (category == MediaCategory.OTHER) {
                File(context.cacheDir, DIR_NAME).deleteRecursively()
            } else {
                File(context.filesDir, MEDIA_DIR_NAME).listFiles()
                    ?.filter { it.isFile }
                    ?.forEach { if (categoryOf(it.nameWithoutExtension) == category) it.delete() }
                categoryDir(context, category).listFiles()?.forEach { it.delete() }
            }
            // Marks them cleared so persistEnvelope will not recreate them unless explicitly
            // downloaded.
            addCleared(context, doomed)
        }
        // The whole memory cache goes because its keys are content hashes, not identities, so one
        // category's bitmaps cannot be singled out.
        memory.evictAll()
        cacheGeneration++
    }

    // Clear all cached photos: memory + cache dir + all media category dirs + legacy flat dir.
    suspend fun clearAllCache(context: Context) {
        // Collected before clearAll, which deletes the files and resets the cleared set. Earlier
        // cleared identities are unioned back so they stay cleared.
        val doomed = withContext(Dispatchers.IO) {
            allStoredIdentities(context) + clearedIdentities(context)
        }
        clearAll(context)
        // Deleted identities join the cleared set so they are not persisted again.
        addCleared(context, doomed)
        cacheGeneration++
    }

    // Complete reset: memory, the cleared set, the disk cache and all durable media.
    suspend fun clearAll(context: Context) {
        memory.evictAll()
        // Afterwards no identity counts as cleared, so any envelope may be persisted again.
        resetCleared(context)
        withContext(Dispatchers.IO) {
            File(context.cacheDir, DIR_NAME).deleteRecursively()
            File(context.filesDir, MEDIA_DIR_NAME).deleteRecursively()
            // OTHER is skipped because its categoryDir is the whole Media root, not a category
            // folder.
            MediaCategory.values().filter { it != MediaCategory.OTHER }.forEach { cat ->
                categoryDir(context, cat).deleteRecursively()
            }
        }
    }
}
