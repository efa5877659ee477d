package app.torvador.gateway.relay.push

import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.JwtRefresher
import app.torvador.gateway.relay.api.TorvaDorApiClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Delivers the RuStore push token to the server: refreshes the JWT, then registers the token
 * through the push-token endpoint.
 *
 * Unchanged tokens and unpaired devices are skipped. A failed delivery is not recorded as
 * synced, so a later [sync] with the same token tries again.
 */
@Singleton
class PushTokenSyncer @Inject constructor(
    private val deviceTokenStore: DeviceTokenStore,
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later sync calls still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** All sync work runs on one mutex: a burst of [sync] calls must not interleave their
     *  delivery attempts. */
    private val syncMutex = Mutex()

    /** Delivers [token] in the background; failures are logged, not thrown. */
    fun sync(token: String) {
        scope.launch {
            // The lock is taken inside the coroutine, so sync returns at once. Queued calls run
            // one after another in the order they reach the mutex.
            syncMutex.withLock {
                // Errors from the JWT refresh or the API client are logged here and never reach
                // the scope.
                runCatching { doSync(token) }.onFailure {
                    Logger.w(LOG_TAG, "push token sync failed: ${it.message}")
                }
            }
        }
    }

    private suspend fun doSync(token: String) {
        // A blank token is dropped before the store is read.
        if (token.isBlank()) return
        // Already delivered — nothing to do.
        if (token == deviceTokenStore.syncedPushToken()) {
            Logger.d(LOG_TAG, "push token unchanged — nothing to sync")
            return
        }
        // No paired relay yet: the token never leaves the device before pairing.
        if (deviceTokenStore.token().isNullOrBlank()) {
            Logger.d(LOG_TAG, "device not paired yet — deferring push token sync")
            return
        }
        // Make sure the auth JWT is valid before calling the API.
        JwtRefresher(deviceTokenStore).ensureValid()
        val client = TorvaDorApiClient(
            deviceTokenStore.serverUrl(),
            deviceTokenStore.authJwt(),
        )
        val result = client.registerPushToken(PROVIDER, token)
        if (result.isSuccess) {
            // The token is recorded only on success. The equality check above then skips later
            // repeats of this token.
            deviceTokenStore.setSyncedPushToken(token)
            Logger.i(LOG_TAG, "push token delivered to server")
        } else {
            // Not marked as synced, so the next sync of this token retries the delivery.
            Logger.w(LOG_TAG, "push token delivery failed: ${result.exceptionOrNull()?.message} — will retry on next process start")
        }
    }

    companion object {
        private const val LOG_TAG = "PushTokenSyncer"
        // Token registrations live under the `rustore` provider.
        const val PROVIDER = "rustore"
    }
}
