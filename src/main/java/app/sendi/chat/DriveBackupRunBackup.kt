/*
 * Builds a chat backup on the IO dispatcher and replaces the Drive copy with it. A database
 * snapshot and media files go into a zip in a cache staging folder, with a manifest written last.
 * The zip is encrypted when a key is given, uploaded under a staging name, size-checked, and then
 * renamed live after the old backup is removed. Progress is reported as a fraction from 0 to 1
 * with a status text.
 */
package app.sendi.chat

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal suspend fun DriveBackup.runBackup(
    ctx: Context,
    encryptionKey: ByteArray?,
    onProgress: (Float, String) -> Unit = { _, _ -> },
): DriveBackup.BackupInfo = withContext(Dispatchers.IO) {
    val token = DriveBackup.fetchToken(ctx)
    // A failed lookup counts as having no backup, so the empty-device guard below cannot fire and
    // no old file is deleted.
    val existing = try {
        DriveBackup.findBackup(token)
    } catch (e: DriveBackup.BackupException) {
        null
    }
    val stageDir = File(ctx.cacheDir, "backup_stage")
    try {
        // Clears leftovers from an earlier run that was interrupted before its cleanup.
        stageDir.deleteRecursively()
        stageDir.mkdirs()

        onProgress(0.02f, "Menyiapkan arsip…")
        val dbSnapshot = File(stageDir, "message_store.db")
        if (!MessageStore.snapshotDatabase(ctx, dbSnapshot)) {
            throw DriveBackup.BackupException("Basis data chat tidak bisa disiapkan.")
        }
        val messageCount = MessageStore.countMessages(ctx)

        val mediaEntries = ArrayList<Pair<String, File>>()
        for ((partition, root) in ImageCache.backupRoots(ctx)) {
            root.walkTopDown()
                .filter { it.isFile && it.length() > 0L && it.name != ".nomedia" }
                .forEach { f ->
                    val rel = f.relativeTo(root).path.replace('\\', '/')
                    mediaEntries.add("media/$partition/$rel" to f)
                }
        }

        // Keeps an empty device from overwriting a backup that already exists; with no existing
        // backup, an empty archive is still uploaded.
        if (messageCount == 0 && mediaEntries.isEmpty() && existing != null) {
            throw DriveBackup.BackupException(
                "Tidak ada data di HP ini — cadangan yang ada di Drive dipertahankan.",
            )
        }

        // Hashes the plain database snapshot, unlike uploadSha below, which hashes the file
        // actually sent.
        val dbSha = BackupCrypto.sha256FileHex(dbSnapshot)
        val manifest = DriveBackup.Manifest(
            format = 1,
            createdAt = System.currentTimeMillis(),
            appVersion = "1.0.4",
            messages = messageCount,
            files = mediaEntries.size,
            locked = encryptionKey != null,
            dbSha256 = dbSha,
        )

        val zipFile = File(stageDir, "backup.zip")
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zip ->
            zip.addEntry("message_store.db", dbSnapshot)
            for ((entryName, file) in mediaEntries) zip.addEntry(entryName, file)

            // Any failure to export the identity is swallowed, and the archive simply lacks that
            // entry.
            val e2eJson = runCatching { E2e.exportIdentityJson(ctx) }.getOrNull()
            if (e2eJson != null) {
                zip.putNextEntry(ZipEntry("e2e_identity.json"))
                zip.write(e2eJson.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }

            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(DriveBackup.manifestToJson(manifest).toString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }

        val uploadFile: File
        if (encryptionKey != null) {
            onProgress(0.08f, "Mengenkripsi arsip…")
            // A missing or undecodable salt aborts the backup before anything is encrypted or
            // uploaded.
            val salt = BackupCrypto.unb64(BackupPrefs.lockSaltB64(ctx))
                ?: throw DriveBackup.BackupException(
                    "Kunci cadangan tidak lengkap. Atur ulang kunci end-to-end.",
                )
            val encrypted = File(stageDir, "backup.bin")
            BackupCrypto.encryptFile(encryptionKey, salt, zipFile, encrypted)
            uploadFile = encrypted
        } else {
            uploadFile = zipFile
        }

        // For a locked backup this is the hash of the encrypted file.
        val uploadSha = BackupCrypto.sha256FileHex(uploadFile)
        val props = mapOf(
            "format" to "1",
            "locked" to if (encryptionKey != null) "1" else "0",
            "createdAt" to manifest.createdAt.toString(),
            "messages" to messageCount.toString(),
            "sha256" to uploadSha,
        )

        onProgress(0.10f, "Mengunggah ke Google Drive…")
        // Upload under the staging name first; it is renamed to the live name only
        // after the uploaded size has been checked.
        val uploaded = DriveBackup.uploadFile(
            token, uploadFile, "sendiapp_backup_v1.uploading", props,
        ) { sent ->
            onProgress(0.10f + 0.85f * sent, "Mengunggah ke Google Drive…")
        }
        if (uploaded.sizeBytes != uploadFile.length()) {
            // Removes the bad staged upload, ignoring any delete error, before failing.
            runCatching { DriveBackup.deleteFile(token, uploaded.id) }
            throw DriveBackup.BackupException("Ukuran cadangan di Drive tidak cocok. Coba lagi.")
        }
        // The old backup is removed only once the new one is fully uploaded.
        if (existing != null && existing.fileId != uploaded.id) {
            // The id check avoids deleting the file just uploaded; delete errors are ignored.
            runCatching { DriveBackup.deleteFile(token, existing.fileId) }
        }
        onProgress(0.97f, "Menyelesaikan…")
        // If this throws, the old backup has already been removed.
        DriveBackup.renameFile(token, uploaded.id, "sendiapp_backup_v1.bin")

        onProgress(1f, "Selesai")
        // Uses the local clock at completion, not a time reported by Drive.
        DriveBackup.BackupInfo(
            fileId = uploaded.id,
            sizeBytes = uploaded.sizeBytes,
            modifiedAtMillis = System.currentTimeMillis(),
            locked = encryptionKey != null,
            sha256 = uploadSha,
        )
    } finally {
        // Runs on success and on failure, so the plaintext zip and database snapshot never outlive
        // the call.
        runCatching { stageDir.deleteRecursively() }
    }
}

/**
 * Streams one file into its own zip entry with a 64 KiB copy buffer; closing the zip stays with
 * the caller.
 */
private fun ZipOutputStream.addEntry(name: String, source: File) {
    putNextEntry(ZipEntry(name))
    source.inputStream().buffered().use { input -> input.copyTo(this, 64 * 1024) }
    closeEntry()
}
