/*
 * Declares the routing service's API type, the config holding its base URL and optional key, and a
 * source for the device token. KtorRoutingApi keeps an HTTP client, the config and the token
 * provider together.
 */
package app.torvador.gateway.sms.routing

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/** The routing service's HTTP API; SmsModule provides it. */
interface RoutingApi

/** Where the routing service lives, and the key it takes, if any. */
data class RoutingConfig(val baseUrl: String, val apiKey: String?)

/** The device token that authenticates routing calls; null while the device is not paired. */
interface DeviceTokenProvider {
    suspend fun deviceToken(): String?
}

class KtorRoutingApi(
    private val httpClient: HttpClient,
    private val config: RoutingConfig,
    private val deviceTokenProvider: DeviceTokenProvider,
) : RoutingApi {
    companion object {
        /**
         * An OkHttp-engine client with no plugins installed.
         */
        fun defaultHttpClient(): HttpClient = HttpClient(OkHttp)
    }
}
