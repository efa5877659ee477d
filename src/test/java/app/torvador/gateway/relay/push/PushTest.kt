/*
 * Runs the push path under Robolectric against a fresh in-memory backend: the push token reaching
 * the server, and a push waking the gateway service. Push events are delivered by starting
 * PushWakeupListenerService with an intent. The application shadow's started-service list then
 * shows whether RelayForegroundService was started.
 */
package app.torvador.gateway.relay.push

import android.content.Intent
import app.torvador.gateway.TorvaDorApplication
import app.torvador.gateway.appContext
import app.torvador.gateway.awaitTrue
import app.torvador.gateway.pairWith
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.JwtRefresher.Companion.REFRESH_MARGIN_MS
import app.torvador.gateway.relay.JwtRefresher.Companion.needsRefresh
import app.torvador.gateway.relay.RelayForegroundService
import app.torvador.gateway.relay.push.PushWakeupListenerService.Companion.shouldWake
import app.torvador.gateway.resetWorkManager
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own backend on its own
     * port, stopped in tearDown.
     */
    private val backend = BackendStandIn().start()
    private val store = DeviceTokenStore(appContext)
    private val app get() = appContext as TorvaDorApplication

    @After fun tearDown() {
        backend.stop()
        resetWorkManager()
    }

    private fun pushToken(): String {
        var token = ""
        RuStorePushClient.getToken().addOnSuccessListener { token = it }
        return token
    }

    /** Hands a push event to the app's messaging service as the push client does. */
    private fun deliver(extra: String, value: String) {
        val event = Intent(RuStoreMessagingService.ACTION_MESSAGING_EVENT).putExtra(extra, value)
        Robolectric.buildService(PushWakeupListenerService::class.java, event).create().startCommand(0, 1)
    }

    private fun startedGateway() = shadowOf(app).nextStartedService?.component?.className == RelayForegroundService::class.java.name

    private fun syncedOnServer(deviceId: String) = backend.pushTokens[deviceId]?.get("token")?.jsonPrimitive?.content

    @Test fun thePushTokenReachesTheServerOnceAndAWakeupStartsAPairedGateway() {
        // The application start before this test found no pairing: nothing went out, nothing wakes.
        deliver("type", "wakeup")
        assertFalse(startedGateway())
        assertTrue(backend.pushTokens.isEmpty())

        pairWith(backend)
        shadowOf(app).clearStartedServices()
        val deviceId = store.deviceId()!!
        val expired = store.authJwt()!!
        // Backdates the stored JWT's expiry by a millisecond, so syncing the token has to refresh
        // it first. assertNotEquals then sees the new JWT.
        store.setAuthJwt(expired, System.currentTimeMillis() - 1)
        RuStorePushBootstrap.init(app, app.pushTokenSyncer)
        awaitTrue { syncedOnServer(deviceId) == pushToken() }
        assertNotEquals(expired, store.authJwt())

        // The same token is not sent again; a new one that cannot be delivered stays unsynced.
        backend.pushTokens.clear()
        RuStorePushBootstrap.init(app, app.pushTokenSyncer)
        val serverUrl = store.serverUrl()!!
        // The server map is emptied and the URL is pointed at port 1 on loopback, so sending the
        // new token fails and the synced token must stay the old one.
        store.setServerUrl("http://127.0.0.1:1/")
        deliver(RuStoreMessagingService.EXTRA_NEW_TOKEN, "fresh-token")
        // The expected outcome is that nothing changes, so there is nothing to poll for. A fixed
        // wait gives the send time to fail first.
        Thread.sleep(500)
        assertEquals(pushToken(), store.syncedPushToken())
        assertTrue(backend.pushTokens.isEmpty())
        store.setServerUrl(serverUrl)
        deliver(RuStoreMessagingService.EXTRA_NEW_TOKEN, "fresh-token")
        awaitTrue { store.syncedPushToken() == "fresh-token" }
        assertEquals("fresh-token", syncedOnServer(deviceId))

        deliver("type", "wakeup")
        assertTrue(startedGateway())
        deliver("type", "ping")
        assertFalse(startedGateway())
        store.setGatewayEnabled(false)
        deliver("type", "wakeup")
        assertFalse(startedGateway())
    }

    @Test fun onlyAWakeupWakesAPairedEnabledGatewayAndTheJwtIsRefreshedWithinItsMargin() {
        assertTrue(shouldWake(paired = true, enabled = true, messageType = "wakeup"))
        assertFalse(shouldWake(paired = false, enabled = true, messageType = "wakeup"))
        assertFalse(shouldWake(paired = true, enabled = false, messageType = "wakeup"))
        assertFalse(shouldWake(paired = true, enabled = true, messageType = null))

        assertTrue(needsRefresh(null, Long.MAX_VALUE, 0))
        assertTrue(needsRefresh(" ", Long.MAX_VALUE, 0))
        // With a third argument of 1_000, a second argument of exactly 1_000 + REFRESH_MARGIN_MS
        // still needs a refresh, and one millisecond more does not. A null or blank JWT needs one
        // even against Long.MAX_VALUE.
        assertTrue(needsRefresh("jwt", 1_000 + REFRESH_MARGIN_MS, 1_000))
        assertFalse(needsRefresh("jwt", 1_001 + REFRESH_MARGIN_MS, 1_000))
    }
}
