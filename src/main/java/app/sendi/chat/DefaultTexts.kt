package app.sendi.chat

/** Built-in default texts, by key. */
val SENDI_DEFAULT_TEXTS = mapOf(
    "premium_headline" to "SendiApp Premium",
    "premium_desc" to
        "PIN Sendi custom pilihanmu sendiri dan lencana member. Pilih tingkat yang cocok — bedanya hanya di panjang PIN.",
    "premium_closed_notice" to "Pendaftaran premium belum dibuka. Coba lagi nanti.",
    "payment_instructions_fallback" to
        "Ikuti petunjuk pembayaran yang tampil di halaman ini.",
    "storage_explainer" to
        "Foto yang kamu kirim dan terima tersimpan sebagai berkas di HP ini (folder SendiApp/Media), supaya chat terasa instan. Membersihkan menghapus salinan di HP — setelah dibersihkan, foto di chat tampil sebagai belum diunduh dan baru kembali kalau kamu ketuk untuk mengunduhnya lagi.",
)
