package app.sendi.chat

/** Statuses, newest first; a missing creation time sorts as 0. */
internal val statusesNewestFirst: Comparator<StatusItem> =
    compareByDescending { it.createdAt?.time ?: 0L }
