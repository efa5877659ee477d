/*
 * Each start launches one coroutine that loops until it is cancelled. Every pass refreshes the JWT
 * if needed, opens the WebSocket, reads frames until the socket closes or fails, then waits before
 * trying again. connectionState follows the loop. start and stop are synchronized, so at most one
 * loop runs, and stop cancels it.
 */
package app.torvador.gateway.relay

import app.torvador.gateway.core.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The relay WebSocket to the paired server's `/v1/relay`, authenticated with the device JWT. It
 * reconnects after every drop, waiting longer after each failed try.
 */
@Singleton
class RelayClient @Inject constructor(
    private val store: DeviceTokenStore,
    @param:Named("relay") private val httpClient: HttpClient,
    ioDispatcher: CoroutineDispatcher,
) {
    sealed class ConnectionState {
        object Disconnected : ConnectionState()
        object Connecting : ConnectionState()
        object Connected : ConnectionState()
    }

    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private var job: Job? = null
    private val state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = state

    @Synchronized
    fun start() {
        // A second start is ignored while the loop is still running.
        if (job?.isActive == true) return
        job = scope.launch {
            var backoff = MIN_BACKOFF_MS
            while (isActive) {
                state.value = ConnectionState.Connecting
                try {
                    // A failed refresh throws here and is handled just like a failed connection.
                    JwtRefresher(store).ensureValid()
                    httpClient.webSocket(relayUrl(), request = { header("Authorization", "Bearer ${store.authJwt()}") }) {
                        state.value = ConnectionState.Connected
                        // Reaching Connected resets the wait, so a drop after a good connection
                        // retries after 1 s.
                        backoff = MIN_BACKOFF_MS
                        for (frame in incoming) {
                            // Frames are only logged, with the first 80 characters of text frames;
                            // other frame types are ignored.
                            if (frame is Frame.Text) Logger.d(LOG_TAG, "relay frame: ${frame.readText().take(80)}")
                        }
                    }
                } catch (e: Exception) {
                    // stop cancels the job, and when that cancellation surfaces here as an
                    // exception the loop exits without logging a failure.
                    if (!isActive) break
                    Logger.w(LOG_TAG, "relay connection failed: ${e.message}")
                }
                state.value = ConnectionState.Disconnected
                delay(backoff)
                // The waits run 1, 2, 4, 8, 16 and 32 s, then stay at 60 s because 64 s is capped.
                backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
        state.value = ConnectionState.Disconnected
    }

    /** ws(s)://<server>/v1/relay for the stored server, BuildConfig.RELAY_WS_URL without one. */
    private fun relayUrl(): String {
        val server = store.serverUrl()?.takeIf { it.isNotBlank() } ?: return BuildConfig.RELAY_WS_URL
        return server.trimEnd('/').replaceFirst(Regex("^http"), "ws") + "/v1/relay"
    }

    private companion object {
        const val LOG_TAG = "RelayClient"
        const val MIN_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 60_000L
    }
}
