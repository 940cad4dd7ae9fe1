package app.sendi.chat

/** Harga upgrade Premium/Premium+. */
data class PaymentConfig(
  val pricePremium: Long = 0,
  val pricePremiumPlus: Long = 0
)
