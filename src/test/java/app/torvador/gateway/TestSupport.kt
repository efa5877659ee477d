/*
 * Helpers shared by the Robolectric tests: reaching the application context, resetting
 * WorkManager's statics, granting permissions, and setting up SIM and SMS shadows. They also pair
 * the device with a backend, build message JSON, and wait for conditions or texts. The wait
 * helpers poll rather than block, running the main looper so that posted work can finish.
 */
package app.torvador.gateway

import android.app.Application
import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.impl.WorkManagerImpl
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.data.PairingController
import app.torvador.gateway.onboarding.data.PairingResult
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager
import standin.backend.BackendStandIn

/** The application under test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric keeps statics between tests, and every TorvaDorApplication.onCreate initialises
 * WorkManager: close its database and forget the instance after each test.
 */
fun resetWorkManager() {
    // runCatching covers the case where no instance exists yet, so a test that never started
    // WorkManager still resets.
    runCatching { WorkManagerImpl.getInstance(appContext)?.workDatabase?.close() }
    // Both static singletons are nulled by reflection, so the next onCreate builds a fresh
    // instance instead of reusing one whose database is closed.
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

fun grant(vararg permissions: String) =
    shadowOf(appContext as Application).grantPermissions(*permissions)

/** Scrolls to the node with [text] where it sits in a scrolling column, then clicks it. */
fun SemanticsNodeInteractionsProvider.click(text: String) {
    val node = onNodeWithText(text)
    // performScrollTo throws when the node has no scrollable ancestor; that failure is ignored and
    // the click still happens.
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** A phone whose default SMS subscription is 1; returns the shadow of that subscription's SmsManager. */
@Suppress("DEPRECATION")
fun smsCapable(): ShadowSmsManager {
    // Only the default id is set here. The returned shadow lets a test inspect what was sent
    // through that subscription's manager.
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
}

/**
 * A compose rule whose effect coroutines run on the test's main thread: a coroutine that waited on
 * another dispatcher resumes there, as it does under the app's AndroidUiDispatcher.
 */
inline fun <reified A : ComponentActivity> mainThreadComposeRule() =
    createAndroidComposeRule<A>(EmptyCoroutineContext)

/** Pairs this device with [backend] as onboarding does: its DeviceTokenStore then holds the tokens. */
fun pairWith(backend: BackendStandIn) = runBlocking {
    // The state is filled in as a user would fill it: the server URL first, then a fresh pairing
    // code issued by the backend.
    val state = OnboardingState().apply {
        onServerUrlChange(backend.url)
        onSixDigitCodeChange(backend.issuePairCode())
    }
    val result = PairingController.performPairing(appContext, state, emptyList())
    // Any other result fails the test, with that result as the message.
    check(result is PairingResult.Success) { result }
}

/** A message of the server's log as `GET /v1/messages` gives it. */
fun message(id: String, direction: String, status: String, text: String) = buildJsonObject {
    put("id", JsonPrimitive(id))
    put("direction", JsonPrimitive(direction))
    put("phoneNumber", JsonPrimitive("+79161234567"))
    put("text", JsonPrimitive(text))
    put("status", JsonPrimitive(status))
    // The phone number and timestamp are fixed, so only id, direction, status and text vary
    // between test messages.
    put("createdAt", JsonPrimitive(1_700_000_000_000))
}

/** Waits up to [timeoutMs] of real time for [condition], running the main looper meanwhile. */
fun awaitTrue(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The deadline is checked before each pause, so a condition that never holds throws
        // IllegalStateException after about timeoutMs.
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        // Idling the main looper runs posted work between polls, such as callbacks that the
        // condition depends on.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** One active SIM in slot 0. */
fun oneSim() = shadowOf(appContext.getSystemService(SubscriptionManager::class.java))
    .setActiveSubscriptionInfoList(
        listOf(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()),
    )

/** Waits up to [timeoutMs] for a node that shows [text]. */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 5_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Leaves the activity for a moment and comes back to it, as returning from another screen does. */
fun <A : ComponentActivity> AndroidComposeTestRule<
    ActivityScenarioRule<A>, A,
    >.resume() = activityRule.scenario.run {
    // Dropping to STARTED from RESUMED pauses the activity, and returning to RESUMED fires
    // onResume again, so screens that refresh on resume do so.
    moveToState(Lifecycle.State.STARTED)
    moveToState(Lifecycle.State.RESUMED)
}
