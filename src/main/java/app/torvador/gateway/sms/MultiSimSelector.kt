/*
 * Reports the device's active SIM subscriptions as ActiveSim values ordered by slot. It returns an
 * empty list when the phone-state permission is missing or the subscription service is
 * unavailable.
 */
package app.torvador.gateway.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

/** One active SIM subscription. */
data class ActiveSim(val subscriptionId: Int, val slot: Int, val displayName: String)

/** Lists the active SIMs through SubscriptionManager; empty without READ_PHONE_STATE. */
class MultiSimSelector(private val context: Context) {
    fun listActiveSims(): List<ActiveSim> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        val manager = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        // A null subscription list counts as empty and a null display name becomes "". Two SIMs
        // reported in slots 1 and 0 therefore come back as slot 0, then slot 1, with no null
        // fields.
        return manager.activeSubscriptionInfoList.orEmpty()
            .map { ActiveSim(it.subscriptionId, it.simSlotIndex, it.displayName?.toString().orEmpty()) }
            .sortedBy { it.slot }
    }
}
