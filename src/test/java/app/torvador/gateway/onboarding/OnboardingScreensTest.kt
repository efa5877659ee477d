/*
 * Renders single onboarding screens directly in OnboardingActivity and checks how each reacts to
 * Robolectric's system state: runtime permission requests, battery, autostart,
 * notification-listener and exact-alarm settings, and a test SMS through SmsGatewayService. Each
 * screen is set with setContent on the UI thread in place of the normal flow, and started settings
 * activities are read back from the application's shadow. Later state changes are made on the
 * shadows and picked up by resuming the activity.
 */
package app.torvador.gateway.onboarding

import android.Manifest
import android.app.Activity
import android.os.Build
import android.provider.Settings
import android.telephony.SmsManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.torvador.gateway.appContext
import app.torvador.gateway.resume
import app.torvador.gateway.awaitText
import app.torvador.gateway.mainThreadComposeRule
import app.torvador.gateway.click
import app.torvador.gateway.grant
import app.torvador.gateway.onboarding.screens.BackgroundWorkScreen
import app.torvador.gateway.onboarding.screens.PermissionsScreen
import app.torvador.gateway.onboarding.screens.TestSmsScreen
import app.torvador.gateway.resetWorkManager
import app.torvador.gateway.smsCapable
import app.torvador.gateway.sms.SmsGatewayService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers

/** The onboarding steps that act on the system, each shown on its own. */
@RunWith(RobolectricTestRunner::class)
class OnboardingScreensTest {
    @get:Rule val compose = mainThreadComposeRule<OnboardingActivity>()

    /**
     * Resets WorkManager so work queued by one test does not run in the next.
     */
    @After fun tearDown() = resetWorkManager()

    /** Shows [screen] in place of the onboarding flow. */
    private fun show(screen: @Composable () -> Unit) = compose.runOnUiThread { compose.activity.setContent(content = screen) }

    /**
     * Removes and returns the action of the next started activity, or null when none was started.
     */
    private fun nextStartedAction() = shadowOf(compose.activity.application).nextStartedActivity?.action

    @Test fun permissionsCardsAskForWhatIsMissingAndRecordTheOutcome() {
        val state = OnboardingState()
        // Counts calls of onContinue and onSkip together.
        var left = 0
        show { PermissionsScreen(state, onContinue = { left++ }, onSkip = { left++ }, onBack = {}) }
        // Three permission cards start out needing action because nothing is granted yet.
        assertEquals(3, compose.onAllNodesWithText("Action needed").fetchSemanticsNodes().size)
        compose.click("Skip for now")
        assertFalse(state.granted)

        compose.click("Grant permissions")
        // Robolectric shows no dialog; the shadow records what the screen asked for.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE),
            request.requestedPermissions.toList(),
        )
        grant(*request.requestedPermissions)
        // Grants in the shadow first, then feeds the result back; an IntArray of three zeros
        // reports each permission as PackageManager.PERMISSION_GRANTED.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3))
        compose.waitForIdle()
        assertEquals(4, compose.onAllNodesWithText("Done").fetchSemanticsNodes().size)
        compose.click("Continue")
        assertTrue(state.granted)
        // One call from Skip for now and one from Continue.
        assertEquals(2, left)
    }

    @Test fun backgroundWorkCardsFollowTheSystemAndOpenItsSettings() {
        // With the manufacturer set to Xiaomi the screen shows that vendor's steps, and its
        // autostart button targets the vendor's security center package.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        // Starts with exact alarms denied so that card offers its button.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        show { BackgroundWorkScreen(onContinue = {}, onBack = {}) }

        compose.onNodeWithText("The system may stop the gateway in the background.").assertExists()
        compose.onNodeWithText(appContext.getString(app.torvador.gateway.R.string.background_work_steps_xiaomi)).assertExists()
        // The first Open settings belongs to battery optimisation and the second, at index 1, to
        // autostart.
        compose.onAllNodesWithText("Open settings")[0].performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedAction())

        compose.onNodeWithText("Allow the gateway to start on its own after a reboot.").assertExists()
        compose.onAllNodesWithText("Open settings")[1].performClick()
        val autostart = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals("com.miui.securitycenter", autostart.component!!.packageName)

        compose.click("Grant notification access")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStartedAction())
        compose.click("Allow exact alarms")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextStartedAction())

        shadowOf(appContext.getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations(appContext.packageName, true)
        // Writing a component under the app's package into the enabled listeners setting is what
        // turns the notification card to granted here.
        Settings.Secure.putString(appContext.contentResolver, "enabled_notification_listeners", "${appContext.packageName}/.Listener")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Resuming makes the screen read the system state again.
        compose.resume()
        compose.onNodeWithText("The gateway may run in the background.").assertExists()
        // Autostart was not changed in the system above; its text follows the earlier Open
        // settings click.
        compose.onNodeWithText("Autostart settings were opened.").assertExists()
        compose.onNodeWithText("Notification access is granted.").assertExists()
        compose.onNodeWithText("Exact alarms are allowed.").assertExists()
    }

    @Test fun testSmsGoesThroughTheSmsSendingAndShowsTheOutcome() {
        grant(Manifest.permission.SEND_SMS)
        val sms = smsCapable()
        // The test SMS goes through the gateway service, so it is created before the screen.
        Robolectric.buildService(SmsGatewayService::class.java).create()
        show { TestSmsScreen(OnboardingState(), onFinish = {}, onOpenGuide = {}, onBack = {}) }

        compose.onNodeWithText("Phone number").performTextInput("+7 916 123-45-67")
        compose.click("Send test SMS")
        compose.waitUntil(5_000) { sms.lastSentTextMessageParams != null }
        // The typed "+7 916 123-45-67" reaches SmsManager as "+79161234567".
        assertEquals("+79161234567", sms.lastSentTextMessageParams.destinationAddress)
        sms.lastSentTextMessageParams.sentIntent.send(appContext, Activity.RESULT_OK, null)
        compose.awaitText("Test SMS sent.")

        // Cleared so the next wait ends only on the second send.
        sms.clearLastSentTextMessageParams()
        compose.click("Send test SMS")
        compose.waitUntil(5_000) { sms.lastSentTextMessageParams != null }
        sms.lastSentTextMessageParams.sentIntent.send(appContext, SmsManager.RESULT_ERROR_RADIO_OFF, null)
        // RESULT_ERROR_RADIO_OFF is shown by name together with its numeric code 2.
        compose.awaitText("Test SMS failed: Radio refused SMS: RADIO_OFF (2)")
    }
}
