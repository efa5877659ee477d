package app.torvador.gateway.relay.api

/** One forwarder of this device as `GET /v1/forwarders` lists it. */
data class ForwarderDto(
    val forwarderId: String,
    val type: String,
    val destination: String,
    val botToken: String? = null,
    /** The forwarder to try once this one has used up its retries. */
    val fallbackForwarderId: String? = null,
)

/** One message of the device's log as `GET /v1/messages` lists it. */
data class MessageSummaryDto(
    val id: String,
    /** "incoming" or "outgoing". */
    val direction: String,
    val phoneNumber: String,
    val text: String,
    /** "delivered", "sent", "pending" or "failed". */
    val status: String,
    val createdAtMillis: Long,
)
