package bet.franquia.dentrodaaposta.app

/**
 * A phone number and the text the page wants to send it on WhatsApp.
 */
data class WhatsAppMessage(
    val phone: String,
    val text: String
)
