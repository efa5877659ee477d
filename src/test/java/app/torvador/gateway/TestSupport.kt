package app.torvador.gateway

import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo

/** The application under test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric keeps statics between tests, and every TorvaDorApplication.onCreate initialises
 * WorkManager: close its database and forget the instance after each test.
 */
fun resetWorkManager() {
    runCatching { WorkManagerImpl.getInstance(appContext)?.workDatabase?.close() }
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

fun grant(vararg permissions: String) =
    org.robolectric.Shadows.shadowOf(appContext as android.app.Application).grantPermissions(*permissions)

/** Scrolls to the node with [text] where it sits in a scrolling column, then clicks it. */
fun androidx.compose.ui.test.SemanticsNodeInteractionsProvider.click(text: String) {
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** A phone whose default SMS subscription is 1; returns the shadow of that subscription's SmsManager. */
@Suppress("DEPRECATION")
fun smsCapable(): org.robolectric.shadows.ShadowSmsManager {
    org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    return org.robolectric.Shadows.shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(1))
}

/**
 * A compose rule whose effect coroutines run on the test's main thread: a coroutine that waited on
 * another dispatcher resumes there, as it does under the app's AndroidUiDispatcher.
 */
inline fun <reified A : androidx.activity.ComponentActivity> mainThreadComposeRule() =
    androidx.compose.ui.test.junit4.v2.createAndroidComposeRule<A>(kotlin.coroutines.EmptyCoroutineContext)

/** Pairs this device with [backend] as onboarding does: its DeviceTokenStore then holds the tokens. */
fun pairWith(backend: standin.backend.BackendStandIn) = kotlinx.coroutines.runBlocking {
    val state = app.torvador.gateway.onboarding.OnboardingState().apply {
        onServerUrlChange(backend.url)
        onSixDigitCodeChange(backend.issuePairCode())
    }
    val result = app.torvador.gateway.onboarding.data.PairingController.performPairing(appContext, state, emptyList())
    check(result is app.torvador.gateway.onboarding.data.PairingResult.Success) { result }
}

/** A message of the server's log as `GET /v1/messages` gives it. */
fun message(id: String, direction: String, status: String, text: String) = kotlinx.serialization.json.buildJsonObject {
    put("id", kotlinx.serialization.json.JsonPrimitive(id))
    put("direction", kotlinx.serialization.json.JsonPrimitive(direction))
    put("phoneNumber", kotlinx.serialization.json.JsonPrimitive("+79161234567"))
    put("text", kotlinx.serialization.json.JsonPrimitive(text))
    put("status", kotlinx.serialization.json.JsonPrimitive(status))
    put("createdAt", kotlinx.serialization.json.JsonPrimitive(1_700_000_000_000))
}

/** Waits up to [timeoutMs] of real time for [condition], running the main looper meanwhile. */
fun awaitTrue(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** One active SIM in slot 0. */
fun oneSim() = org.robolectric.Shadows.shadowOf(appContext.getSystemService(android.telephony.SubscriptionManager::class.java))
    .setActiveSubscriptionInfoList(
        listOf(org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()),
    )

/** Waits up to [timeoutMs] for a node that shows [text]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitText(text: String, timeoutMs: Long = 5_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Leaves the activity for a moment and comes back to it, as returning from another screen does. */
fun <A : androidx.activity.ComponentActivity> androidx.compose.ui.test.junit4.AndroidComposeTestRule<
    androidx.test.ext.junit.rules.ActivityScenarioRule<A>, A,
    >.resume() = activityRule.scenario.run {
    moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
    moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
}
