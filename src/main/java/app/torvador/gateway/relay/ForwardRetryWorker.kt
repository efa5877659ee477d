package app.torvador.gateway.relay

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.api.ForwarderDto
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Background retry for a single forwarder leg. The forwarder and the message text are rebuilt
 * from the work input data and only this one leg is sent again.
 *
 * Once the primary forwarder has used up [MAX_ATTEMPTS], a fallback forwarder is tried if one
 * exists, and the outcome is written to the [MessageJournal].
 */
@HiltWorker
class ForwardRetryWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val dispatchClient: ForwarderDispatchClient,
    private val messageJournal: MessageJournal
) : CoroutineWorker(context, params) {

    private val logTag = "ForwardRetryWorker"

    override suspend fun doWork(): Result {
        // Missing required input fails outright instead of retrying, since every run gets the same
        // input data back.
        val forwarderId = inputData.getString(KEY_FORWARDER_ID) ?: return Result.failure()
        val forwarderType = inputData.getString(KEY_FORWARDER_TYPE) ?: return Result.failure()
        val destination = inputData.getString(KEY_DESTINATION) ?: return Result.failure()
        // The bot token is optional and is passed on as null when absent.
        val botToken = inputData.getString(KEY_BOT_TOKEN)
        val phoneNumber = inputData.getString(KEY_PHONE_NUMBER) ?: return Result.failure()
        val text = inputData.getString(KEY_TEXT) ?: return Result.failure()
        // Used only for journal entries, so a missing value falls back to "?" instead of failing
        // the work.
        val maskedSender = inputData.getString(KEY_MASKED_SENDER) ?: "?"

        val dto = ForwarderDto(
            forwarderId = forwarderId,
            type = forwarderType,
            destination = destination,
            botToken = botToken
        )

        val result = attempt(dto, phoneNumber, text)
        // WorkManager's runAttemptCount starts at 0, so this is 1-based: the first run is attempt
        // 1, and the fifth run (runAttemptCount 4) reaches MAX_ATTEMPTS.
        val attempt = runAttemptCount + 1
        return when (val step = decideRetryStep(result, attempt, MAX_ATTEMPTS)) {
            RetryStep.Delivered -> {
                Logger.i(logTag, "doWork: retry #$attempt succeeded type=$forwarderType")
                messageJournal.record(
                    sender = maskedSender,
                    outcome = JournalOutcome.FORWARDED,
                    channels = forwarderType,
                    errorClass = "повтор №$attempt"
                )
                Result.success()
            }
            RetryStep.TryAgainLater -> {
                Logger.w(logTag, "doWork: retry #$attempt failed, will retry")
                Result.retry()
            }
            is RetryStep.GiveUpOnPrimary -> {
                Logger.w(logTag, "doWork: retries exhausted for type=$forwarderType (${step.detail})")
                tryFallbackOrGiveUp(forwarderId, forwarderType, phoneNumber, text, maskedSender, step.detail)
                // Failure is returned even when the fallback delivered; the fallback outcome is
                // kept only in the journal entry.
                Result.failure()
            }
        }
    }

    /** Single forward attempt; any exception but cancellation is turned into a failed result. */
    private suspend fun attempt(
        forwarder: ForwarderDto,
        phoneNumber: String,
        text: String
    ): ChannelResult = try {
        dispatchClient.dispatchOne(forwarder, phoneNumber, text)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.w(logTag, "attempt: dispatchOne threw type=${forwarder.type}: ${e.message}")
        // simpleName is null for anonymous classes, hence the "error" default.
        ChannelResult.Failed(e::class.simpleName ?: "error")
    }

    /**
     * Primary leg exhausted its retries. Tries the fallback forwarder if one exists, then
     * journals the resulting outcome.
     */
    private suspend fun tryFallbackOrGiveUp(
        primaryForwarderId: String,
        primaryType: String,
        phoneNumber: String,
        text: String,
        maskedSender: String,
        primaryDetail: String
    ) {
        val fallback = dispatchClient.findFallback(primaryForwarderId)
        // The fallback gets one attempt with no retries; with no fallback the result stays null.
        val fallbackResult = fallback?.let { attempt(it, phoneNumber, text) }
        val decision = decideFallbackOutcome(fallback, fallbackResult, primaryType, primaryDetail, MAX_ATTEMPTS)
        messageJournal.record(
            sender = maskedSender,
            outcome = decision.outcome,
            channels = decision.channel,
            errorClass = decision.detail
        )
    }

    companion object {
        const val KEY_FORWARDER_ID = "forwarderId"
        const val KEY_FORWARDER_TYPE = "forwarderType"
        const val KEY_DESTINATION = "destination"
        const val KEY_BOT_TOKEN = "botToken"
        const val KEY_PHONE_NUMBER = "phoneNumber"
        const val KEY_TEXT = "text"
        const val KEY_MASKED_SENDER = "maskedSender"

        /** Total attempts on the primary forwarder before giving up on it. */
        const val MAX_ATTEMPTS = 5
    }
}
