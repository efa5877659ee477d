/*
 * Foreground service that owns the gateway's running parts. Creating it starts the relay client,
 * the health monitor and SmsGatewayService, and destroying it stops all three. Every start command
 * posts the ongoing notification and promotes the service to the foreground. The system requires
 * that of a service started with startForegroundService, which is how WakeupAlarmReceiver starts
 * it.
 */
package app.torvador.gateway.relay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.torvador.gateway.sms.SmsGatewayService
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The gateway's long-running service: keeps the relay connected, the self-check running and SMS in reach. */
@AndroidEntryPoint(Service::class)
class RelayForegroundService : Hilt_RelayForegroundService() {
    @Inject lateinit var relayClient: RelayClient
    @Inject lateinit var healthMonitor: GatewayHealthMonitor

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // onCreate runs once per service instance, so repeated start commands do not start these
        // again.
        relayClient.start()
        healthMonitor.start()
        SmsGatewayService.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists has no further effect, so this can run on every
        // start.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Gateway relay", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("TorvaDor gateway")
            .setContentText("Connected to the server relay")
            .setOngoing(true)
            .build()
        // From API 34 a foreground service must declare its type when it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY
    }

    override fun onDestroy() {
        relayClient.stop()
        healthMonitor.stop()
        stopService(Intent(this, SmsGatewayService::class.java))
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "torvador_relay"
        const val NOTIFICATION_ID = 31725
    }
}
