package app.sendi.chat

/** Layar-layar aplikasi. */
sealed interface Screen {
    data object Home : Screen
    data object NewChat : Screen
    data object Kontak : Screen           // daftar teman
    data object Premium : Screen
    /**
     * Equality is by chatId, so two ChatRoom screens for the same chat compare equal.
     */
    data class ChatRoom(val chatId: String) : Screen
    data object EditProfile : Screen      // profil diri
    data object CreateGroup : Screen      // buat grup
    data object CreateStatus : Screen
    data class StatusViewer(val authorUid: String) : Screen
    data object Storage : Screen
    data object Privacy : Screen
    data object Appearance : Screen
    data object Archived : Screen         // arsip
    data object Backup : Screen           // cadangan chat
    data object Blocked : Screen          // terblokir
    data class ChatInfo(val chatId: String) : Screen // info chat
    data object MyListings : Screen       // iklan aku
    /**
     * A null listingId opens the form for a new listing; a non-null id edits that listing.
     */
    data class CreateListing(val listingId: String? = null) : Screen // form iklan (baru atau edit)
}
