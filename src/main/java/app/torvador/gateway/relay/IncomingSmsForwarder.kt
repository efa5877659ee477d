/*
 * Fans each incoming SMS out to every forwarder that the dispatch client lists, working on a
 * background scope, and journals each leg under the redacted sender. A leg that fails at once is
 * handed to ForwardRetryWorker through WorkManager and journaled as QUEUED. The work data carries
 * the raw sender and text so the retry can resend them. After the loop, DeviceTokenStore gets the
 * time of the last message.
 */
package app.torvador.gateway.relay

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact
import app.torvador.gateway.relay.api.ForwarderDto
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Forwards each incoming SMS to every forwarder of the device. A leg that fails is handed to
 * [ForwardRetryWorker]; each outcome goes to the [MessageJournal].
 */
@Singleton
class IncomingSmsForwarder @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val dispatchClient: ForwarderDispatchClient,
    private val journal: MessageJournal,
    private val store: DeviceTokenStore,
    ioDispatcher: CoroutineDispatcher,
) {
    /**
     * SupervisorJob keeps one failed forward from cancelling the others running on the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /**
     * Volatile so that a write on one thread is seen by reads on another.
     */
    @Volatile
    private var registered = false

    /** Whether SmsGatewayService's SMS receiver is registered. */
    fun isRegistered(): Boolean = registered

    fun setRegistered(value: Boolean) {
        registered = value
    }

    fun forward(sms: IncomingSms): Job = scope.launch {
        val masked = redact(sms.sender)
        // If the forwarder list cannot be fetched, one FAILED entry with channel - is journaled
        // and the SMS goes no further; lastMessageAt is left unchanged.
        val forwarders = runCatching { dispatchClient.forwarders() }.getOrElse {
            Logger.w(LOG_TAG, "forwarders unavailable: ${it.message}")
            journal.record(masked, JournalOutcome.FAILED, "-", "forwarders unavailable")
            return@launch
        }
        for (forwarder in forwarders) {
            val result = try {
                dispatchClient.dispatchOne(forwarder, sms.sender, sms.body)
            } catch (e: Exception) {
                // A thrown exception counts as a failed leg and is named by its class, so an
                // IOException gives IOException; an anonymous class has no simple name and gives
                // error.
                ChannelResult.Failed(e::class.simpleName ?: "error")
            }
            // A failed leg does not stop the loop, so the remaining forwarders are still tried.
            if (result is ChannelResult.Failed) {
                enqueueRetry(forwarder, sms, masked)
                journal.record(masked, JournalOutcome.QUEUED, forwarder.type, result.detail)
            } else {
                journal.record(masked, JournalOutcome.FORWARDED, forwarder.type)
            }
        }
        // Stamped after all legs whatever their outcome, and also when the forwarder list is
        // empty.
        store.setLastMessageAt(System.currentTimeMillis())
    }

    private fun enqueueRetry(forwarder: ForwarderDto, sms: IncomingSms, masked: String) {
        // The request waits for a network connection, and each retry of it backs off
        // exponentially, starting at 30 s.
        val request = OneTimeWorkRequestBuilder<ForwardRetryWorker>()
            .setInputData(
                workDataOf(
                    ForwardRetryWorker.KEY_FORWARDER_ID to forwarder.forwarderId,
                    ForwardRetryWorker.KEY_FORWARDER_TYPE to forwarder.type,
                    ForwardRetryWorker.KEY_DESTINATION to forwarder.destination,
                    ForwardRetryWorker.KEY_BOT_TOKEN to forwarder.botToken,
                    ForwardRetryWorker.KEY_PHONE_NUMBER to sms.sender,
                    ForwardRetryWorker.KEY_TEXT to sms.body,
                    ForwardRetryWorker.KEY_MASKED_SENDER to masked,
                ),
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Each failed leg gets its own separate, non-unique work request.
        WorkManager.getInstance(context).enqueue(request)
    }

    private companion object {
        const val LOG_TAG = "IncomingSmsForwarder"
    }
}
