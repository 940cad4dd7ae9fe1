/*
 * Submits an upgrade claim for a tier; onResult gets null on success or an error text.
 */
package app.sendi.chat

suspend fun submitPayClaim(tier: String, onResult: (String?) -> Unit) {
    try {
        SendiApi.payclaim(tier)
    } catch (_: Exception) {
        // Returning here keeps onResult from also receiving null.
        onResult("Permintaan upgrade gagal terkirim. Periksa koneksi lalu coba lagi."); return
    }
    try { onResult(null) } catch (_: Exception) {
        onResult("Permintaan upgrade gagal terkirim. Periksa koneksi lalu coba lagi.")
    }
}
