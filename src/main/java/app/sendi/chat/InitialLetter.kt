package app.sendi.chat

// Erster Buchstabe eines Namensteils, großgeschrieben (für Initialen).
private object InitialLetter : (String) -> CharSequence {
  /**
   * Throws NoSuchElementException on an empty name, so callers must pass non-empty parts.
   */
  override fun invoke(name: String): CharSequence = name.first().uppercaseChar().toString()
}
