/*
 * Checks the forwarding and health rules as plain functions with no Android runtime: how a failed
 * primary send leads to a retry or to the fallback, when the gateway counts as working, which
 * permissions it lists, and how long a dropped relay still counts as up.
 */
package app.torvador.gateway.relay

import app.torvador.gateway.relay.api.ForwarderDto
import app.torvador.gateway.relay.GatewayHealthMonitor.Companion.RED_GRACE_MS
import app.torvador.gateway.relay.GatewayHealthMonitor.Companion.computeHealth
import app.torvador.gateway.relay.GatewayHealthMonitor.Companion.resolveRelayConnected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayRulesTest {
    @Test fun thePrimaryIsRetriedUntilItsLastAttemptThenTheFallbackDecides() {
        val failed = ChannelResult.Failed("HTTP 502")
        // The last two arguments are the attempt and the limit. A failure at 4 of 5 waits for
        // another try, and only a failure at 5 of 5 hands the primary's error on to the fallback
        // decision.
        assertEquals(RetryStep.Delivered, decideRetryStep(ChannelResult.Delivered, 5, 5))
        assertEquals(RetryStep.TryAgainLater, decideRetryStep(failed, 4, 5))
        assertEquals(RetryStep.GiveUpOnPrimary("HTTP 502"), decideRetryStep(failed, 5, 5))

        val mail = ForwarderDto(forwarderId = "mail", type = "email", destination = "ops@example.com")
        // Without a fallback forwarder, only the primary channel is named. With a failed fallback,
        // both channel types are joined by a comma and both errors are reported.
        assertEquals(
            FallbackDecision(JournalOutcome.FAILED, "webhook", "webhook failed 5 times: HTTP 502; no fallback"),
            decideFallbackOutcome(null, null, "webhook", "HTTP 502", 5),
        )
        assertEquals(
            FallbackDecision(JournalOutcome.FAILED, "webhook,email", "webhook failed 5 times: HTTP 502; fallback: HTTP 500"),
            decideFallbackOutcome(mail, ChannelResult.Failed("HTTP 500"), "webhook", "HTTP 502", 5),
        )
        assertEquals(JournalOutcome.FALLBACK, decideFallbackOutcome(mail, ChannelResult.Delivered, "webhook", "x", 5).outcome)
    }

    @Test fun healthIsWorkingOnlyWithEveryRequiredPartAndTheRelayCountsForItsGraceWindow() {
        fun status(relay: Boolean = true, receiver: Boolean = true, sims: Int = 1, receiveSms: Boolean = true) =
            computeHealth(relay, receiver, sims, receiveSms, false, false, 0, 0).status
        assertEquals(GatewayStatus.WORKING, status())
        for (limited in listOf(status(relay = false), status(receiver = false), status(sims = 0), status(receiveSms = false))) {
            assertEquals(GatewayStatus.LIMITED, limited)
        }
        assertEquals(listOf("RECEIVE_SMS", "READ_PHONE_STATE", "POST_NOTIFICATIONS"),
            computeHealth(true, true, 1, true, false, false, 0, 0).permissions.map { it.name })

        assertTrue(resolveRelayConnected(true, 0, 1_000_000))
        assertFalse(resolveRelayConnected(false, 0, 1_000))
        // The relay has been down since 1_000_000. One millisecond before the grace window ends it
        // still counts as connected, and at the end it does not.
        assertTrue(resolveRelayConnected(false, 1_000_000, 1_000_000 + RED_GRACE_MS - 1))
        assertFalse(resolveRelayConnected(false, 1_000_000, 1_000_000 + RED_GRACE_MS))
    }
}
