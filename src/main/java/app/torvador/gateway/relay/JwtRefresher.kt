/*
 * Refreshes the stored device JWT through TorvaDorApiClient, using the device token, whenever the
 * JWT is missing or within a minute of expiry. It then stores the new JWT together with its
 * absolute expiry time.
 */
package app.torvador.gateway.relay

import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.api.TorvaDorApiClient

/** Keeps the stored device JWT valid: refreshes it with the device token shortly before it expires. */
class JwtRefresher(private val store: DeviceTokenStore) {

    suspend fun ensureValid() {
        if (!needsRefresh(store.authJwt(), store.authJwtExpiresAt(), System.currentTimeMillis())) return
        // Without a device token, nothing is refreshed and the method returns quietly.
        val deviceToken = store.token() ?: return
        // getOrThrow passes a failed refresh on to the caller. expiresIn is in seconds, so a value
        // of 3600 stores now plus 3,600,000 ms.
        val (jwt, expiresIn) = TorvaDorApiClient(store.serverUrl(), null).refreshJwt(deviceToken).getOrThrow()
        store.setAuthJwt(jwt, System.currentTimeMillis() + expiresIn * 1000L)
        Logger.i("JwtRefresher", "device JWT refreshed")
    }

    companion object {
        /** A JWT that expires within this margin is refreshed before use. */
        const val REFRESH_MARGIN_MS = 60_000L

        /**
         * An expiry 60,000 ms away triggers a refresh while one 60,001 ms away does not, and the
         * stored default of 0 always counts as expired.
         */
        internal fun needsRefresh(jwt: String?, expiresAtMillis: Long, nowMillis: Long): Boolean =
            jwt.isNullOrBlank() || expiresAtMillis - nowMillis <= REFRESH_MARGIN_MS
    }
}
