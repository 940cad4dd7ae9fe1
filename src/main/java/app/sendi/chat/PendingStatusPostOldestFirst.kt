package app.sendi.chat

/**
 * Sorts oldest first by createdAtMillis, and equal times compare as equal.
 */
class PendingStatusPostOldestFirst : java.util.Comparator<PendingStatusPost> { override fun compare(a: PendingStatusPost, b: PendingStatusPost): Int = compareValues(a.createdAtMillis, b.createdAtMillis) }
