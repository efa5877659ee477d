package app.torvador.gateway.relay

/**
 * As a data class, equality and copy cover all three fields.
 */
data class IncomingSms(
    val sender: String,
    val body: String,
    val receivedAtMillis: Long,
)
