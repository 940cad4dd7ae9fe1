package app.sendi.chat

/** State of an address-book entry. */
enum class BookEntryState { UNRESOLVED, NOT_INVITED, PENDING, REJECTED, ACCEPTED }
