package app.sendi.chat

/** Halaman yang bisa dibuka dari layar Kontak. */
enum class Page { INVITES }
