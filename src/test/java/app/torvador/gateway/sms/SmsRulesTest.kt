/*
 * Checks number correction and validation in E164, and how SmsSendTracker settles a send from its
 * sent broadcasts, without any radio.
 */
package app.torvador.gateway.sms

import android.app.Activity
import android.telephony.SmsManager
import app.torvador.gateway.core.E164
import app.torvador.gateway.sms.internal.SmsSendTracker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmsRulesTest {
    @Test fun phoneNumbersAreCorrectedToE164AndValidated() {
        // autoCorrect keeps a leading + and the digits, turns a 00 prefix into +, and drops
        // everything else, so letters alone give an empty string.
        assertEquals("+79161234567", E164.autoCorrect(" +7 (916) 123-45-67 "))
        assertEquals("+4930123456", E164.autoCorrect("0049 30 123456"))
        assertEquals("+", E164.autoCorrect("+"))
        assertEquals("", E164.autoCorrect("abc"))
        // normalize adds a missing + and accepts 7 to 15 digits not starting with 0, so 6 or 16
        // digits give null.
        assertEquals("+1234567", E164.normalize("1234567"))
        assertNull(E164.normalize("123456"))
        assertEquals("+123456789012345", E164.normalize("+123456789012345"))
        assertNull(E164.normalize("+1234567890123456"))
        assertNull(E164.normalize("+0123456789"))
    }

    @Test fun theTrackerCompletesOnEveryPartAndFailsOnARefusalOrTimeout() = runBlocking {
        val tracker = SmsSendTracker()
        tracker.register("multi", 2)
        val multi = async { tracker.awaitSent("multi", 5_000) }
        tracker.onSentBroadcast("multi", 0, Activity.RESULT_OK)
        // A second OK for part 0 counts once, so the two-part send still waits for part 1.
        tracker.onSentBroadcast("multi", 0, Activity.RESULT_OK)
        yield()
        assertFalse(multi.isCompleted)
        tracker.onSentBroadcast("multi", 1, Activity.RESULT_OK)
        multi.await()

        tracker.register("refused", 2)
        // A refusal recorded before awaitSent still fails it, with the radio error's name.
        tracker.onSentBroadcast("refused", 1, SmsManager.RESULT_ERROR_NO_SERVICE)
        val refused = runCatching { tracker.awaitSent("refused", 5_000) }.exceptionOrNull() as SmsSendError.RadioRefused
        assertEquals("NO_SERVICE", refused.errorName)

        tracker.register("silent", 1)
        assertTrue(runCatching { tracker.awaitSent("silent", 50) }.exceptionOrNull() is SmsSendError.SendTimeout)

        tracker.register("stopped", 1)
        val stopped = async { runCatching { tracker.awaitSent("stopped", 5_000) }.exceptionOrNull() }
        yield()
        tracker.cancelAll()
        assertTrue(stopped.await() is CancellationException)
    }
}
