/*
 * Sends through SmsSlice and AndroidSmsDispatcher under Robolectric, where the shadow SmsManager
 * from smsCapable records what would go to the radio instead of sending it. One test plays the
 * recorded sent intents back by hand. The other shows that permission and input errors stop a send
 * before SmsManager is called.
 */
package app.torvador.gateway.sms

import android.Manifest
import android.app.Activity
import android.content.Intent
import app.torvador.gateway.appContext
import app.torvador.gateway.awaitTrue
import app.torvador.gateway.grant
import app.torvador.gateway.resetWorkManager
import app.torvador.gateway.sms.internal.AndroidSmsDispatcher
import app.torvador.gateway.smsCapable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmsSendingTest {
    private val sms = smsCapable()

    @After fun tearDown() = resetWorkManager()

    private fun deliver(intent: android.app.PendingIntent) {
        // Fires a recorded PendingIntent with RESULT_OK as the radio would, then runs the main
        // looper so the broadcast reaches its receiver.
        intent.send(appContext, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
    }

    @Test fun sentCallbacksReachTheWaitingSendThroughTheGatewayServiceReceiver() = runBlocking {
        grant(Manifest.permission.SEND_SMS)
        Robolectric.buildService(SmsGatewayService::class.java).create()
        // 200 characters exceed one SMS, so the text goes out as a two-part multipart message.
        val send = async(Dispatchers.IO) { SmsSlice.send(appContext, "+79161234567", "x".repeat(200)) }
        awaitTrue { sms.lastSentMultipartTextMessageParams != null }
        val params = sms.lastSentMultipartTextMessageParams
        assertTrue(params.parts.size == 2)

        // A callback without a request id is dropped.
        appContext.sendBroadcast(Intent(AndroidSmsDispatcher.ACTION_SENT).setPackage(appContext.packageName))
        ShadowLooper.idleMainLooper()
        deliver(params.sentIntents[0])
        // Only one of the two parts has reported, so after a short wait the send must still be
        // pending.
        Thread.sleep(100)
        assertFalse(send.isCompleted)

        deliver(params.sentIntents[1])
        withTimeout(5_000) { send.await() }
        params.deliveryIntents.forEach(::deliver)
    }

    @Test fun aSendThatCannotGoFailsBeforeTheRadio() = runBlocking {
        val tracker = SmsSlice.from(appContext).smsSendTracker()
        suspend fun failure(phone: String, text: String) =
            runCatching { AndroidSmsDispatcher().send(appContext, phone, text, tracker) }.exceptionOrNull()

        // Without SEND_SMS the permission error comes first, even for a valid number and text.
        assertTrue(failure("+79161234567", "Hi") is SmsSendError.PermissionDenied)
        grant(Manifest.permission.SEND_SMS)
        assertTrue(failure("12345", "Hi") is SmsSendError.InvalidPhone)
        assertTrue(failure("+79161234567", "  ") is SmsSendError.EmptyText)
        assertTrue(failure("+79161234567", "x".repeat(AndroidSmsDispatcher.MAX_TEXT_LENGTH + 1)) is SmsSendError.TextTooLong)
        assertNull(sms.lastSentTextMessageParams)
        assertNull(sms.lastSentMultipartTextMessageParams)
    }
}
