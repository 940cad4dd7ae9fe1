package app.sendi.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Normalisasi foto → mutate kartu (`photoB64`) → jika berhasil dan foto lama berbeda,
 * hapus cache avatar lama.
 */
suspend fun updateProfilePhoto(
    newB64: String?,
    oldB64: String?,
    model: AppViewModel,
    mutateMyCard: suspend (Map<String, Any?>) -> Boolean,
    onDone: (Boolean) -> Unit
) {
    val normalized = normalizeProfilePhotoB64(newB64)
    if (normalized == null) { onDone(false); return }
    // A thrown mutation counts as failure, so onDone still gets false.
    val ok = runCatching { mutateMyCard(mapOf("photoB64" to normalized)) }.getOrDefault(false)
    if (ok) {
        if (!oldB64.isNullOrBlank() && oldB64 != normalized) {
            // Eviction is launched without waiting, and it is skipped when appContext is null.
            model.appContext?.let { ctx -> model.viewModelScope.launch { evictOldAvatar(ctx, oldB64) } }
        }
    }
    onDone(ok)
}
