package app.sendi.chat

/** Own statuses, newest first; a missing creation time sorts as 0. */
internal val myStatusesNewestFirst: Comparator<StatusItem> =
    compareByDescending { it.createdAt?.time ?: 0L }
