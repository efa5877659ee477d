/*
 * Holds one Pending entry per in-flight send, keyed by request id and shared between the suspended
 * sender and the broadcast callbacks. register creates the entry, and onSentBroadcast records sent
 * parts or fails the deferred. awaitSent waits on that deferred and always removes the entry
 * afterwards. Delivery reports only produce a log line, and cancelAll aborts every wait at once.
 */
package app.torvador.gateway.sms.internal

import android.app.Activity
import android.telephony.SmsManager
import app.torvador.gateway.core.Logger
import app.torvador.gateway.sms.SmsSendError
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Matches the SENT / DELIVERED callbacks of SmsManager to the send that waits for them. A send
 * completes once every part was sent; the first part the radio refuses fails it.
 */
class SmsSendTracker {
    private class Pending(val parts: Int) {
        /**
         * A set rather than a counter, so a repeated SENT callback for the same part is counted
         * once.
         */
        val sentParts = mutableSetOf<Int>()
        val sent = CompletableDeferred<Unit>()
    }

    private val pending = ConcurrentHashMap<String, Pending>()

    /** Starts waiting for the [parts] callbacks of [requestId]; call before handing the SMS to the radio. */
    fun register(requestId: String, parts: Int) {
        pending[requestId] = Pending(parts)
    }

    /** Waits until every part of [requestId] was sent; SendTimeout after [timeoutMs]. The wait ends the request. */
    suspend fun awaitSent(requestId: String, timeoutMs: Long) {
        // An unknown or already finished id returns at once, without waiting.
        val p = pending[requestId] ?: return
        try {
            withTimeout(timeoutMs) { p.sent.await() }
        } catch (e: TimeoutCancellationException) {
            throw SmsSendError.SendTimeout(timeoutMs)
        } finally {
            pending.remove(requestId)
        }
    }

    fun onSentBroadcast(requestId: String, partIndex: Int, resultCode: Int) {
        val p = pending[requestId] ?: return
        // One refused part fails the whole send, even if other parts were reported sent earlier.
        if (resultCode != Activity.RESULT_OK) {
            p.sent.completeExceptionally(SmsSendError.RadioRefused(resultCode, radioErrorName(resultCode)))
            return
        }
        // The set is a plain mutable set, so the update and the size check run under the entry's
        // lock. With parts = 2, indices 0 and 1 complete the deferred.
        synchronized(p) {
            p.sentParts += partIndex
            if (p.sentParts.size >= p.parts) p.sent.complete(Unit)
        }
    }

    /** A send waits for SENT only; a delivery report is logged. */
    fun onDeliveryBroadcast(requestId: String, partIndex: Int, resultCode: Int) {
        val outcome = if (resultCode == Activity.RESULT_OK) "delivered" else "code $resultCode"
        Logger.d(LOG_TAG, "delivery report for $requestId part $partIndex: $outcome")
    }

    /** Ends every wait: no callback will arrive any more. */
    fun cancelAll() {
        pending.values.forEach { it.sent.cancel(CancellationException("SMS tracking stopped")) }
        pending.clear()
    }

    companion object {
        private const val LOG_TAG = "SmsSendTracker"

        /**
         * Maps the known SmsManager error codes to names. Any other code, such as 99, becomes
         * "ERROR_99".
         */
        fun radioErrorName(code: Int): String = when (code) {
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "GENERIC_FAILURE"
            SmsManager.RESULT_ERROR_RADIO_OFF -> "RADIO_OFF"
            SmsManager.RESULT_ERROR_NULL_PDU -> "NULL_PDU"
            SmsManager.RESULT_ERROR_NO_SERVICE -> "NO_SERVICE"
            else -> "ERROR_$code"
        }
    }
}
