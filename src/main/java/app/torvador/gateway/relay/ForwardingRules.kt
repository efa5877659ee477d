/*
 * Pure decision functions for the retry path of a single forwarder. decideRetryStep turns one
 * attempt's ChannelResult into done, try again or give up on the primary. Once the primary has
 * been given up on, decideFallbackOutcome builds the journal entry from the fallback attempt, if
 * there was one.
 */
package app.torvador.gateway.relay

import app.torvador.gateway.relay.api.ForwarderDto

/** Result of one delivery attempt on one forwarder. */
sealed class ChannelResult {
    object Delivered : ChannelResult()
    data class Failed(val detail: String) : ChannelResult()
}

/** What the retry worker does after an attempt on the primary forwarder. */
sealed class RetryStep {
    object Delivered : RetryStep()
    object TryAgainLater : RetryStep()
    data class GiveUpOnPrimary(val detail: String) : RetryStep()
}

/** [attempt] is 1-based; the primary is given up on once [maxAttempts] attempts have failed. */
fun decideRetryStep(result: ChannelResult, attempt: Int, maxAttempts: Int): RetryStep = when (result) {
    // A delivery ends retrying on any attempt; a failure on attempt 3 of 3 gives up, while a
    // failure on attempt 2 of 3 tries again.
    ChannelResult.Delivered -> RetryStep.Delivered
    is ChannelResult.Failed ->
        if (attempt >= maxAttempts) RetryStep.GiveUpOnPrimary(result.detail) else RetryStep.TryAgainLater
}

/** The journal entry for a primary that was given up on. */
data class FallbackDecision(val outcome: JournalOutcome, val channel: String, val detail: String)

fun decideFallbackOutcome(
    fallback: ForwarderDto?,
    fallbackResult: ChannelResult?,
    primaryType: String,
    primaryDetail: String,
    maxAttempts: Int,
): FallbackDecision {
    val primary = "$primaryType failed $maxAttempts times: $primaryDetail"
    /**
     * With primaryType p, 3 attempts and detail timeout: no fallback gives FAILED on channel p; a
     * failed fallback f gives FAILED on channels p,f with both details; a delivered fallback gives
     * FALLBACK on f.
     */
    return when {
        fallback == null || fallbackResult == null ->
            FallbackDecision(JournalOutcome.FAILED, primaryType, "$primary; no fallback")
        fallbackResult is ChannelResult.Failed ->
            FallbackDecision(JournalOutcome.FAILED, "$primaryType,${fallback.type}", "$primary; fallback: ${fallbackResult.detail}")
        else -> FallbackDecision(JournalOutcome.FALLBACK, fallback.type, primary)
    }
}
