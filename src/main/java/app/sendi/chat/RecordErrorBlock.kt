package app.sendi.chat

import android.content.Context

import java.io.File

import kotlin.io.appendText
import kotlin.io.readText
import kotlin.io.writeText

/**
 * Body of [MessageStore.recordError]. Appends a timestamped line to
 * `filesDir/sync_errors.log` and trims to the last 32K characters once the
 * file passes 64 KB. Never throws — best-effort breadcrumb that must not
 * crash the caller.
 */
internal class RecordErrorBlock(
    private val tag: String,
    private val error: Throwable?,
    private val ctx: Context,
) {
    suspend fun invoke() {
        try {
            val ts = System.currentTimeMillis()
            // A null error is logged as "unknown".
            val kind = error?.let { "${it.javaClass.simpleName}: ${it.message}" } ?: "unknown"
            val line = "$ts [$tag] $kind\n"
            val f = File(ctx.filesDir, "sync_errors.log")
            // The log is trimmed only past 64 KB and keeps the last 32K characters. For example, a
            // 70 KB file shrinks to its final 32K characters before this line is appended.
            if (f.exists() && f.length() > 64 * 1024L) {
                val tail = f.readText().takeLast(32 * 1024)
                f.writeText(tail)
            }
            f.appendText(line)
        } catch (_: Throwable) {
            // never throw — best-effort only
        }
    }
}
