/*
 * Small pieces that the gateway's self-check builds on: a singleton that holds the latest
 * GatewayHealth as a StateFlow, probes for the SIM count, the phone-state permission and power
 * restrictions, and a notifier that keeps a warning notification in step with the restriction. The
 * probes read the system again on every call and keep nothing. Only GatewayHealthStore holds
 * state, and it starts at UNKNOWN until the first update.
 */
package app.torvador.gateway.relay

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.torvador.gateway.health.PowerRestrictionDetector
import app.torvador.gateway.sms.MultiSimSelector
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class GatewayStatus { WORKING, LIMITED }

data class PermissionState(val name: String, val granted: Boolean)

/** The latest self-check result, for whoever shows the gateway's health. */
@Singleton
class GatewayHealthStore @Inject constructor() {
    private val state = MutableStateFlow(GatewayHealth.UNKNOWN)
    val health: StateFlow<GatewayHealth> = state

    fun update(health: GatewayHealth) {
        // A StateFlow keeps only the latest value and does not emit when the new value equals the
        // current one.
        state.value = health
    }
}

/** Reads the active SIMs and the phone-state permission that listing them needs. */
class SmsSubscriptionProbe @Inject constructor(@param:ApplicationContext private val context: Context) {
    /**
     * A new MultiSimSelector is built on every call, so the count is read fresh each time.
     */
    fun activeSimCount(): Int = MultiSimSelector(context).listActiveSims().size

    fun hasReadPhoneState(): Boolean = ContextCompat.checkSelfPermission(
        context, Manifest.permission.READ_PHONE_STATE,
    ) == PackageManager.PERMISSION_GRANTED
}

/** Whether the system may stop the gateway in the background, over [PowerRestrictionDetector]. */
class PowerRestrictionProbe @Inject constructor(@param:ApplicationContext private val context: Context) {
    /**
     * Each call builds a new detector and asks it for advice again, so isRestricted and vendorTag
     * can come from two separate readings.
     */
    fun isRestricted(): Boolean = PowerRestrictionDetector(context).currentAdvice().shouldWarn

    fun vendorTag(): String = PowerRestrictionDetector(context).currentAdvice().vendor.name
}

/** Shows a notification while the device restricts the gateway, and removes it once it does not. */
@Singleton
class PowerRestrictionNotifier @Inject constructor(@param:ApplicationContext private val context: Context) {
    fun onSelfCheck(restricted: Boolean, vendorName: String) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (!restricted) {
            // Cancelling a notification that is not showing does nothing, so this can safely run
            // on every unrestricted self-check.
            manager.cancel(NOTIFICATION_ID)
            return
        }
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Gateway health", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Gateway may be stopped in the background")
            .setContentText("Battery settings on this $vendorName phone restrict the gateway.")
            .build()
        // The fixed ID makes each restricted self-check replace the warning rather than stack a
        // new one, and it differs from the relay service's ID so the two notifications never
        // replace each other.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val NOTIFICATION_ID = 31727
        private const val CHANNEL_ID = "torvador_gateway_health"
    }
}
