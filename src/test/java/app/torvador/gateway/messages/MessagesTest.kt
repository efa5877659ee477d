package app.torvador.gateway.messages

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.telephony.SmsManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.torvador.gateway.MainActivity
import app.torvador.gateway.resume
import app.torvador.gateway.awaitText
import app.torvador.gateway.TorvaDorApplication
import app.torvador.gateway.appContext
import app.torvador.gateway.click
import app.torvador.gateway.grant
import app.torvador.gateway.mainThreadComposeRule
import app.torvador.gateway.message
import app.torvador.gateway.pairWith
import app.torvador.gateway.relay.ScheduledSmsReceiver
import app.torvador.gateway.resetWorkManager
import app.torvador.gateway.sms.SmsGatewayService
import app.torvador.gateway.smsCapable
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/** The dashboard's messages part on a paired phone that can send SMS. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MessagesTest {
    @get:Rule val compose = mainThreadComposeRule<MainActivity>()
    private val backend = BackendStandIn().start()
    private val sms = smsCapable()
    /**
     * A getter, so every read fetches the shadow of the current AlarmManager instead of one
     * captured at construction.
     */
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))

    @Before fun setUp() {
        backend.messages += listOf(
            message("m1", "incoming", "delivered", "Hello in"),
            message("m2", "outgoing", "sent", "Hello out"),
            message("m3", "outgoing", "failed", "Lost one"),
        )
        pairWith(backend)
        grant(Manifest.permission.SEND_SMS)
        // Creates the gateway service before the UI is shown, so sends started from the dialog
        // find it running.
        Robolectric.buildService(SmsGatewayService::class.java).create()
        compose.resume()
        // Waiting for the first seeded message makes every test start from a loaded list.
        compose.awaitText("Hello in")
    }

    @After fun tearDown() {
        backend.stop()
        resetWorkManager()
    }

    /**
     * True when at least one node carries the text, so it works for texts shown more than once and
     * for texts that are absent.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openDialog(phone: String, text: String) {
        compose.onNodeWithContentDescription("New SMS").performClick()
        compose.onNodeWithText("Phone number").performTextInput(phone)
        compose.onNodeWithText("Message").performTextInput(text)
    }

    /** Waits for the SMS handed to SmsManager, then answers its SENT callback with [resultCode]. */
    private fun answerSent(resultCode: Int): String {
        compose.waitUntil(5_000) { sms.lastSentTextMessageParams != null }
        val params = sms.lastSentTextMessageParams
        // Clearing lets a later wait in the same test end only on the next SMS, not on this one.
        sms.clearLastSentTextMessageParams()
        // Sending the captured SENT intent with resultCode plays the radio's reply; the returned
        // "address text" string lets callers check both values at once.
        params.sentIntent.send(appContext, resultCode, null)
        return params.destinationAddress + " " + params.text
    }

    @Test fun filtersShowTheirSubsetAndTheDialogSendsThroughSmsManager() {
        val all = listOf("Hello in", "Hello out", "Lost one")
        // Expected subsets: Incoming keeps "Hello in", Outgoing keeps "Hello out" and "Lost one",
        // Failed keeps "Lost one", All keeps all three.
        for ((filter, subset) in listOf("Incoming" to all.take(1), "Outgoing" to all.drop(1), "Failed" to all.drop(2), "All" to all)) {
            compose.click(filter)
            // The filter name serves as the assertion message, and filtering the ordered list
            // keeps on-screen order out of the check.
            assertEquals(filter, subset, all.filter(::shows))
        }

        openDialog("123", "Hi")
        compose.click("Send")
        compose.awaitText("Enter the number in international format, such as +79161234567.")
        // A number without the international form is refused in the dialog, so nothing reaches
        // SmsManager.
        assertNull(sms.lastSentTextMessageParams)

        compose.onNodeWithText("Phone number").performTextClearance()
        compose.onNodeWithText("Phone number").performTextInput("00 7 (916) 123-45-67")
        // The field rewrites "00 7 (916) 123-45-67" as it is typed: the leading 00 becomes + and
        // spaces, brackets and dashes drop out.
        compose.onNodeWithText("Phone number").assert(hasText("+79161234567"))
        compose.click("Send")
        assertEquals("+79161234567 Hi", answerSent(Activity.RESULT_OK))
        // The dialog closes after a successful send, so its Schedule later button disappears.
        compose.waitUntil(5_000) { !shows("Schedule later") }

        openDialog("+79161234567", "Again")
        compose.click("Send")
        answerSent(SmsManager.RESULT_ERROR_RADIO_OFF)
        compose.awaitText("Sending failed: Radio refused SMS: RADIO_OFF (2)")
        // After a failed send the dialog stays open and offers to schedule the message instead.
        compose.onNodeWithText("Schedule later").assertExists()
    }

    @Test fun aScheduledSmsIsArmedSentAtItsTimeAndReArmedByTheNextStart() {
        val at = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 2) }
        // Seconds are dropped, and two hours ahead may fall past midnight, so the expected trigger
        // comes from nextOccurrence of the same HH:mm text.
        val hhmm = "%02d:%02d".format(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        openDialog("+79161234567", "Later")
        compose.click("Schedule later")
        compose.onNodeWithText("Time (HH:mm)").performTextInput(hhmm)
        compose.click("Schedule")
        compose.awaitText("Scheduled for $hhmm.")
        // The "1" counts one pending scheduled message; it disappears once that message is sent.
        compose.onNodeWithText("1").assertExists()
        // Matches only alarms whose PendingIntent targets ScheduledSmsReceiver; singleOrNull gives
        // null when there is none or more than one.
        fun scheduledAlarm() = alarms.scheduledAlarms.singleOrNull {
            shadowOf(it.operation).savedIntent.component?.className == ScheduledSmsReceiver::class.java.name
        }
        assertEquals(nextOccurrence(hhmm), scheduledAlarm()!!.triggerAtTime)

        // A reboot drops the alarm; the next start of the application arms it again.
        appContext.getSystemService(AlarmManager::class.java)!!.cancel(scheduledAlarm()!!.operation!!)
        resetWorkManager()
        // attachBaseContext is protected, so reflection attaches the new application to the
        // existing base context before onCreate runs its startup.
        val next = TorvaDorApplication()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(next, (appContext as Application).baseContext)
        next.onCreate()
        compose.waitUntil(5_000) { scheduledAlarm() != null }

        // Firing the alarm's PendingIntent stands for the alarm going off at its time.
        scheduledAlarm()!!.operation!!.send()
        // The broadcast reaches the receiver on the main looper.
        ShadowLooper.idleMainLooper()
        assertEquals("+79161234567 Later", answerSent(Activity.RESULT_OK))
        compose.waitUntil(5_000) { !shows("1") }
    }
}
