package app.torvador.gateway.relay.push

import android.app.Application
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.BuildConfig
import ru.rustore.sdk.pushclient.RuStorePushClient

/**
 * Initialises RuStore Push and forwards the current push token to [PushTokenSyncer].
 *
 * Without a RuStore project id in the build it does nothing and push wakeup stays off.
 * Init failures are logged rather than propagated.
 */
object RuStorePushBootstrap {

    private const val LOG_TAG = "RuStorePushBootstrap"

    /**
     * Initialise RuStore Push with the build-time project id and, if a token is obtainable,
     * forward it to [syncer]. Safe to call unconditionally: it no-ops without a
     * project id, and init failures are logged (with the message) rather than propagated.
     */
    fun init(application: Application, syncer: PushTokenSyncer) {
        val id = BuildConfig.RUSTORE_PUSH_PROJECT_ID
        // A blank id skips both init and the token request.
        if (id.isBlank()) {
            Logger.i(LOG_TAG, "push wakeup disabled: no RuStore project id in this build")
            return
        }

        runCatching { RuStorePushClient.init(application, id) }.onFailure {
            Logger.w(LOG_TAG, "RuStore Push init failed: ${it.message} — wakeup stays on the alarm leg")
            // This returns from init itself, so no token is requested after a failed init.
            return
        }

        // Fetch the current token; later rotations arrive through onNewToken.
        RuStorePushClient.getToken()
            .addOnSuccessListener { token ->
                Logger.d(LOG_TAG, "RuStore push token obtained")
                // sync skips a token that matches the stored synced one, so forwarding it on every
                // init costs nothing when it has not changed.
                syncer.sync(token)
            }
            .addOnFailureListener { e ->
                Logger.i(LOG_TAG, "RuStore push token unavailable: ${e.message}")
            }
    }
}
