package app.sendi.chat

/** Invites ordered by creation time, oldest first; a missing time sorts as 0. */
internal val invitesOldestFirst: Comparator<Invite> =
    compareBy { it.createdAt?.time ?: 0L }
