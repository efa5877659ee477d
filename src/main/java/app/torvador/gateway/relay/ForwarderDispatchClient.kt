package app.torvador.gateway.relay

import app.torvador.gateway.relay.api.ForwarderDto
import app.torvador.gateway.relay.api.TorvaDorApiClient
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Forwarder types that are dispatched server-side by the relay.
private val SERVER_SIDE_TYPES = setOf("email", "max", "telegram", "telegram_bot")
/**
 * Same value as the entry in SERVER_SIDE_TYPES; keep both in step.
 */
private const val TELEGRAM_BOT_TYPE = "telegram_bot"

/**
 * Sends one message over one forwarder. Server-side types are dispatched by the backend
 * (`POST /v1/forwarders/{id}/dispatch`, with the bot token for a Telegram bot); any other type is
 * an HTTP POST of the message, as JSON, to the forwarder's destination.
 */
@Singleton
class ForwarderDispatchClient @Inject constructor(
    private val store: DeviceTokenStore,
    @param:Named("relay") private val httpClient: HttpClient,
    private val json: Json,
) {
    suspend fun dispatchOne(forwarder: ForwarderDto, phoneNumber: String, text: String): ChannelResult =
        if (forwarder.type in SERVER_SIDE_TYPES) {
            val botToken = forwarder.botToken.takeIf { forwarder.type == TELEGRAM_BOT_TYPE }
            api().dispatch(forwarder.forwarderId, phoneNumber, text, botToken)
                .fold({ ChannelResult.Delivered }, { ChannelResult.Failed(it.message ?: "dispatch failed") })
        } else {
            val body = buildJsonObject {
                put("phoneNumber", phoneNumber)
                put("text", text)
            }
            val response = httpClient.post(forwarder.destination) {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(JsonObject.serializer(), body))
            }
            if (response.status.isSuccess()) ChannelResult.Delivered
            else ChannelResult.Failed("HTTP ${response.status.value}")
        }

    /** The device's forwarders as the server lists them. */
    suspend fun forwarders(): List<ForwarderDto> = api().forwarders().getOrThrow()

    /** The forwarder that [primaryId] names as its fallback, if the server lists one. */
    suspend fun findFallback(primaryId: String): ForwarderDto? {
        val all = forwarders()
        val fallbackId = all.firstOrNull { it.forwarderId == primaryId }?.fallbackForwarderId ?: return null
        return all.firstOrNull { it.forwarderId == fallbackId }
    }

    private suspend fun api(): TorvaDorApiClient {
        JwtRefresher(store).ensureValid()
        return TorvaDorApiClient(store.serverUrl(), store.authJwt())
    }
}
