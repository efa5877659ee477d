package app.torvador.gateway.relay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.torvador.gateway.core.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Application-scoped self-check loop: evaluates the gateway health every
 * [INTERVAL_MS] and publishes the results to [GatewayHealthStore].
 *
 * Pure aggregation ([computeHealth]) is separated from framework reads so it can
 * be evaluated with plain data. The framework inputs are supplied by a
 * periodic self-check fired every [INTERVAL_MS] by [start].
 */
@Singleton
class GatewayHealthMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val relayClient: RelayClient,
    private val incomingSmsForwarder: IncomingSmsForwarder,
    private val deviceTokenStore: DeviceTokenStore,
    private val smsSubscriptionProbe: SmsSubscriptionProbe,
    private val store: GatewayHealthStore,
    private val powerRestrictionProbe: PowerRestrictionProbe,
    private val powerRestrictionNotifier: PowerRestrictionNotifier,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so start() can launch again
     * after a crash.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    /** Supervision timestamp of the most recent Connected state the client reported. */
    @Volatile
    private var lastConnectedAtMs: Long = 0L

    /**
     * This is a no-op while a job is active. onTick runs on Dispatchers.Default, not the main
     * thread.
     */
    fun start(onTick: (GatewayHealth) -> Unit = {}) {
        if (job?.isActive == true) {
            Logger.d(LOG_TAG, "start(): already running — no-op")
            return
        }
        // One job for the whole monitor: the periodic loop plus the
        // connectionState collector. stop() cancels both.
        job = scope.launch {
            // This is a child coroutine, so the loop runs alongside the collector below. The first
            // tick fires only after INTERVAL_MS, not at once.
            launch {
                while (true) {
                    delay(INTERVAL_MS)
                    onTick(runSelfCheck())
                }
            }
            // collectLatest cancels the pending grace delay whenever a new state arrives, so every
            // state change restarts the window.
            relayClient.connectionState.collectLatest { state ->
                val now = System.currentTimeMillis()
                // Connected posts nothing; it only refreshes the supervision timestamp.
                if (state is RelayClient.ConnectionState.Connected) {
                    lastConnectedAtMs = now
                    return@collectLatest
                }
                try {
                    // A drop shorter than RED_GRACE_MS is absorbed. Once the window has passed,
                    // resolveRelayConnected reports false unless a newer Connected arrived.
                    delay(RED_GRACE_MS)
                } catch (e: CancellationException) {
                    // The monitor was stopped (or a new state arrived)
                    // inside the grace window — publish nothing.
                    return@collectLatest
                }
                val health = runSelfCheck()
                // Re-post only when the relay is still down after the grace window.
                if (!health.relayConnected) onTick(health)
            }
        }
        Logger.i(LOG_TAG, "start(): self-check loop started (${INTERVAL_MS}ms)")
    }

    fun stop() {
        job?.cancel()
        // Clearing the job lets a later start() relaunch. The scope itself stays usable.
        job = null
        Logger.d(LOG_TAG, "stop(): self-check loop stopped")
    }

    /**
     * This is also callable outside the loop. Every call writes the self-check time and updates
     * the store.
     */
    fun runSelfCheck(): GatewayHealth {
        val now = System.currentTimeMillis()
        deviceTokenStore.setLastSelfCheckAt(now)

        // Connected refreshes the supervision timestamp; otherwise a Connected
        // seen within RED_GRACE_MS still counts as connected.
        val rawConnected = relayClient.connectionState.value is RelayClient.ConnectionState.Connected
        if (rawConnected) lastConnectedAtMs = now
        // Take lastConnectedAtMs = 100_000. A check at now = 129_999 still counts as connected; at
        // 130_000 it does not. A timestamp of 0 means Connected was never seen, so the result is
        // false.
        val relayUp = resolveRelayConnected(rawConnected, lastConnectedAtMs, now)

        val health = computeHealth(
            relayConnected = relayUp,
            receiverRegistered = incomingSmsForwarder.isRegistered(),
            activeSimCount = smsSubscriptionProbe.activeSimCount(),
            receiveSmsGranted = hasPermission(Manifest.permission.RECEIVE_SMS),
            phoneStateGranted = smsSubscriptionProbe.hasReadPhoneState(),
            notificationsGranted = notificationsGranted(),
            lastSelfCheckAtMs = now,
            lastMessagePassedAtMs = deviceTokenStore.lastMessageAt(),
        )
        // The store is updated before the power check, so a failure there cannot lose this result.
        store.update(health)
        // Vendor power-restriction check: a failure here must not abort the
        // self-check, so the whole block is isolated.
        runCatching {
            powerRestrictionNotifier.onSelfCheck(
                restricted = powerRestrictionProbe.isRestricted(),
                vendorName = powerRestrictionProbe.vendorTag(),
            )
        }.onFailure { e ->
            Logger.w(LOG_TAG, "power restriction check failed: ${e.message}")
        }
        return health
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Before Android 13, posting notifications needs no runtime permission.
     */
    private fun notificationsGranted(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            true
        }

    companion object {
        private const val LOG_TAG = "GatewayHealthMonitor"

        /** Self-check cadence. */
        const val INTERVAL_MS: Long = 60_000L

        /** Window after the last Connected state during which the relay still counts as connected. */
        const val RED_GRACE_MS: Long = 30_000L

        /**
         * Connected signal for health evaluation: true while the
         * raw state reports Connected, OR shortly after it did.
         */
        internal fun resolveRelayConnected(
            rawConnected: Boolean,
            lastConnectedAtMs: Long,
            nowMs: Long,
        ): Boolean = rawConnected || (lastConnectedAtMs > 0 && nowMs - lastConnectedAtMs < RED_GRACE_MS)

        /**
         * Pure health aggregation.
         *  - **WORKING** — relay connected + receiver registered + ≥1 active SIM + RECEIVE_SMS granted.
         *  - **LIMITED** — any of those checks fails.
         * Permission states are reported via [PermissionState] in either case.
         */
        internal fun computeHealth(
            relayConnected: Boolean,
            receiverRegistered: Boolean,
            activeSimCount: Int,
            receiveSmsGranted: Boolean,
            phoneStateGranted: Boolean,
            notificationsGranted: Boolean,
            lastSelfCheckAtMs: Long,
            lastMessagePassedAtMs: Long,
        ): GatewayHealth {
            // Zero active SIMs gives LIMITED. The phone-state and notification permissions never
            // affect the status.
            val status = when {
                relayConnected && receiverRegistered && activeSimCount >= 1 && receiveSmsGranted -> GatewayStatus.WORKING
                else -> GatewayStatus.LIMITED
            }
            // The list always holds these three entries, in this order, whatever the status.
            val permissions = listOf(
                PermissionState(GatewayHealth.PERM_RECEIVE_SMS, receiveSmsGranted),
                PermissionState(GatewayHealth.PERM_READ_PHONE_STATE, phoneStateGranted),
                PermissionState(GatewayHealth.PERM_POST_NOTIFICATIONS, notificationsGranted),
            )
            return GatewayHealth(
                status = status,
                relayConnected = relayConnected,
                smsReceiverRegistered = receiverRegistered,
                activeSimCount = activeSimCount,
                permissions = permissions,
                lastSelfCheckAtMs = lastSelfCheckAtMs,
                lastMessagePassedAtMs = lastMessagePassedAtMs,
            )
        }
    }
}
