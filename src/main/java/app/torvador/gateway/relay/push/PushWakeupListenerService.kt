package app.torvador.gateway.relay.push

import android.content.Intent
import android.os.Build
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.RelayForegroundService
import dagger.hilt.android.EntryPointAccessors
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/**
 * RuStore push listener for wakeup pushes.
 *
 * A wakeup push carries no payload. On `type = wakeup`, for a paired and enabled device, it
 * starts the gateway foreground service; anything else is ignored. Token rotations are
 * forwarded to [PushTokenSyncer].
 */
class PushWakeupListenerService : RuStoreMessagingService() {

    override fun onNewToken(token: String) {
        Logger.i(LOG_TAG, "onNewToken: RuStore issued a new push token")
        // sync only launches work on the syncer's scope, so this callback does not wait for
        // network delivery.
        entry().pushTokenSyncer().sync(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A push without a "type" key gives null, which shouldWake rejects.
        val type = message.data["type"]
        val store = entry().deviceTokenStore()
        val paired = !store.token().isNullOrBlank()
        val enabled = store.gatewayEnabled()
        // Pairing and the enabled flag are read when the push arrives, so a wakeup push is ignored
        // on an unpaired or disabled device.
        if (!shouldWake(paired, enabled, type)) {
            Logger.d(LOG_TAG, "onMessageReceived: ignored (type=$type, paired/enabled gate)")
            return
        }
        Logger.i(LOG_TAG, "onMessageReceived: wakeup push — starting gateway service")
        val intent = Intent(this, RelayForegroundService::class.java)
        try {
            // startForegroundService exists from API 26. Older releases fall back to startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
            // startForegroundService may be refused in some app states; log and carry on.
            Logger.w(LOG_TAG, "onMessageReceived: startForegroundService refused: ${e.message}")
        }
    }

    override fun onDeletedMessages() {
        // Wakeup pushes carry no data, so there is nothing to recover.
        Logger.d(LOG_TAG, "onDeletedMessages: nothing to recover (wakeup pushes carry no data)")
    }

    /**
     * Each error is logged on its own, and none of them stops the listener.
     */
    override fun onError(errors: List<RuStorePushClientException>) {
        errors.forEach { e -> Logger.w(LOG_TAG, "push client error: ${e.message}") }
    }

    /**
     * The Hilt entry point is resolved from the application on every call, because this service
     * has no injected fields.
     */
    private fun entry(): PushWakeupEntryPoint = EntryPointAccessors.fromApplication(
        applicationContext,
        PushWakeupEntryPoint::class.java,
    )

    companion object {
        private const val LOG_TAG = "PushWakeupListener"

        /**
         * The wakeup decision: a wakeup-typed push on a paired+enabled device starts the service;
         * anything else is ignored.
         */
        internal fun shouldWake(paired: Boolean, enabled: Boolean, messageType: String?): Boolean =
            paired && enabled && messageType == "wakeup"
    }
}
