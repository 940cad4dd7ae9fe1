package app.sendi.chat

import android.content.Context
import java.io.File

/** Berkas-berkas keadaan aplikasi di penyimpanan privat. */
object AppState {
    /** Outbox lama (JSON array) yang dikuras sekali ke MessageStore. */
    fun legacyOutboxFile(ctx: Context): File = File(ctx.filesDir, "outbox.json")
}
