package app.sendi.chat

/**
 * 2,592,000,000 ms exceeds Int's maximum, so the leading Long literal is required.
 */
private const val DORMANT_TTL_MS = 30L * 24 * 60 * 60 * 1000 // 30 hari
