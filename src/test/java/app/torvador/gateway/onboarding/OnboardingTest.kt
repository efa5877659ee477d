package app.torvador.gateway.onboarding

import android.Manifest
import android.content.Intent
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.torvador.gateway.MainActivity
import app.torvador.gateway.awaitText
import app.torvador.gateway.appContext
import app.torvador.gateway.mainThreadComposeRule
import app.torvador.gateway.click
import app.torvador.gateway.grant
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.RelayForegroundService
import app.torvador.gateway.resetWorkManager
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = mainThreadComposeRule<OnboardingActivity>()

    /**
     * One device slot lets the second pairing in eachPairingFailureShowsItsOwnMessage hit the plan
     * limit.
     */
    private val backend = BackendStandIn(maxDevices = 1).start()
    /**
     * Reads and writes the same stored credentials as the app.
     */
    private val store = DeviceTokenStore(appContext)

    @After fun tearDown() {
        backend.stop()
        resetWorkManager()
    }

    /** Restarts the flow with the stand-in as the stored server. */
    private fun restart() {
        // Stored before recreate so the recreated activity starts with this server.
        store.setServerUrl(backend.url)
        compose.activityRule.scenario.recreate()
    }

    private fun enterCodeAndConnect(code: String) {
        compose.onNodeWithText("6-digit code").performTextInput(code)
        compose.click("Connect")
    }

    private fun sims(vararg names: String) {
        // Slot n gets subscription id n + 1, e.g. sims("Beeline", "MTS") makes ids 1 and 2 in
        // slots 0 and 1.
        val infos = names.mapIndexed { slot, name ->
            SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setDisplayName(name).buildSubscriptionInfo()
        }
        shadowOf(appContext.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(infos)
    }

    @Test fun routeRunsFromWelcomeToTheDashboardAndBackReturnsOneStep() {
        // Granting every onboarding permission up front lets the Permissions step continue
        // straight on.
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)
        sims("Work")
        restart()
        compose.click("Get started")
        enterCodeAndConnect(backend.issuePairCode())
        compose.awaitText("This device")
        compose.click("Continue")
        compose.onNodeWithText("Permissions").assertExists()
        // System back from Permissions returns one step, to This device.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("This device").assertExists()
        compose.click("Continue")
        // The first Continue leaves This device again; the second leaves Permissions.
        compose.click("Continue")
        compose.onNodeWithText("Background work").assertExists()
        compose.click("Continue")
        compose.click("Finish")
        compose.click("Go to dashboard")
        // Go to dashboard finishes onboarding instead of leaving it on the stack.
        assertTrue(compose.activity.isFinishing)
        // A fresh MainActivity opens on the dashboard now that the device is paired.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Open dashboard").assertExists()
        }
    }

    @Test fun pairByCodeStoresTheCredentialsAndStartsTheRelay() {
        grant(Manifest.permission.READ_PHONE_STATE)
        restart()
        compose.click("Get started")
        // Five digits keep Connect disabled.
        compose.onNodeWithText("6-digit code").performTextInput("12345")
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        compose.onNodeWithText("6-digit code").performTextClearance()
        // Taken before pairing so the stored expiry can be checked against a lower bound.
        val before = System.currentTimeMillis()
        enterCodeAndConnect(backend.issuePairCode())
        compose.awaitText("This device")

        val device = backend.devices.single()
        assertEquals(device.deviceToken, store.token())
        assertEquals(device.id, store.deviceId())
        assertEquals(backend.url, store.serverUrl())
        assertTrue(store.authJwt()!!.isNotBlank())
        // The stored expiry is an absolute time at least an hour, 3_600_000 ms, past the start of
        // pairing.
        assertTrue(store.authJwtExpiresAt() >= before + 3_600_000)
        val started: Intent = shadowOf(compose.activity.application).nextStartedService
        // Pairing starts the relay as a service.
        assertEquals(RelayForegroundService::class.java.name, started.component!!.className)
    }

    @Test fun eachPairingFailureShowsItsOwnMessage() {
        grant(Manifest.permission.READ_PHONE_STATE)
        restart()
        compose.click("Get started")
        // Any code other than the issued one is wrong; 999999 is used only if the issued code
        // happens to be 000000.
        enterCodeAndConnect("000000".takeIf { it != backend.issuePairCode() } ?: "999999")
        compose.awaitText("The code is wrong or has expired.")

        // The stand-in has room for one device; a second pairing is rejected.
        backend.devices += BackendStandIn.Device("other", "other", "t", null)
        compose.onNodeWithText("6-digit code").performTextClearance()
        enterCodeAndConnect(backend.issuePairCode())
        compose.awaitText("Your plan has no room for another device.")

        // With the backend down the request fails in transport; the longer wait leaves room for
        // the repository's retry.
        backend.stop()
        compose.onNodeWithText("6-digit code").performTextClearance()
        enterCodeAndConnect("123456")
        compose.awaitText("Cannot reach the server. Check the connection and try again.", 15_000)
    }

    @Test fun twoSimsAreNamedThenPairedWithTheirNames() {
        grant(Manifest.permission.READ_PHONE_STATE)
        sims("Beeline", "MTS")
        restart()
        compose.click("Get started")
        enterCodeAndConnect(backend.issuePairCode())
        compose.onNodeWithText("SIM 1 (Beeline)").performTextInput("Work")
        compose.onNodeWithText("SIM 2 (MTS)").performTextInput("   ")
        compose.click("Save and pair")
        compose.awaitText("Connect manually")

        val sims = backend.devices.single().sims!!
        // SIM 2 had only blanks as its name, so it is left out and only slot 0 is paired.
        assertEquals(1, sims.size)
        assertEquals("Work", (sims[0] as kotlinx.serialization.json.JsonObject)["name"]!!.jsonPrimitive.content)
        assertEquals("0", (sims[0] as kotlinx.serialization.json.JsonObject)["slot"]!!.jsonPrimitive.content)
    }

    @Test fun manualConnectKeepsTheServerUrlAndDeviceToken() {
        compose.click("Connect manually")
        compose.onNodeWithText("Server URL").performTextClearance()
        // Continue stays disabled while the server URL is empty.
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.onNodeWithText("Server URL").performTextInput("http://127.0.0.1:7000/")
        compose.onNodeWithText("Device token").performTextInput("token-1")
        compose.onNodeWithText("Continue").assertIsEnabled()
        compose.click("Continue")
        compose.onNodeWithText("This device").assertExists()
        // The URL is kept as typed, trailing slash included.
        assertEquals("http://127.0.0.1:7000/", store.serverUrl())
        assertEquals("token-1", store.token())
    }
}
