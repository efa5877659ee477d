/*
 * Arms an inexact repeating wake-up alarm and answers each firing by starting
 * RelayForegroundService, but only on a paired device with the gateway enabled. scheduleAll does
 * no checks of its own; WakeupAlarmReceiver checks DeviceTokenStore every time the alarm fires.
 */
package app.torvador.gateway.relay

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.torvador.gateway.core.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The alarm leg of the wake-up: a repeating alarm that starts [RelayForegroundService] again on
 * a paired, enabled device, should the system have stopped it.
 */
@Singleton
class ForceStopScheduler @Inject constructor(@param:ApplicationContext private val context: Context) {
    fun scheduleAll() {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device, and the first
        // firing comes one interval from now. Arming again with the same PendingIntent replaces
        // the earlier alarm instead of adding a second one.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            INTERVAL_MS,
            wakeupIntent(context),
        )
        Logger.i("ForceStopScheduler", "wake-up alarm armed every ${INTERVAL_MS / 60_000} min")
    }

    companion object {
        const val INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES

        fun wakeupIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, WakeupAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}

/** Fired by the wake-up alarm: starts the gateway on a paired, enabled device. */
class WakeupAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = DeviceTokenStore(context)
        // A device with no token or with the gateway switched off leaves the service alone, even
        // though the alarm keeps firing.
        if (store.token().isNullOrBlank() || !store.gatewayEnabled()) return
        ContextCompat.startForegroundService(context, Intent(context, RelayForegroundService::class.java))
    }
}
