package app.sendi.chat

/** Siapa yang sedang online: uid yang kartunya (profil yang dimuat view model) berkata online. */
object Presence {
    internal var profiles: () -> Map<String, UserProfile> = { emptyMap() }

    val onlineIds: Set<String> get() = profiles().filterValues { it.online }.keys
}
