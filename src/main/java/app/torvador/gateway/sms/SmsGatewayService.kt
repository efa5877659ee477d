/*
 * Runs as a foreground service that keeps dynamic broadcast receivers alive for incoming SMS and
 * for the sent and delivered results of outgoing messages. Receivers are registered once in
 * onCreate and torn down in onDestroy. The receiversRegistered flag guards both steps, and its
 * state is mirrored into the incoming SMS forwarder. Sent and delivered broadcasts are routed by
 * request id and part index into the shared send tracker, whose pending entries are cancelled when
 * the service is destroyed. Callers start it through the companion start method, and each start
 * command promotes it to the foreground with a low-priority ongoing notification.
 */
package app.torvador.gateway.sms

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.provider.Telephony

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.IncomingSmsForwarder
import app.torvador.gateway.sms.internal.SmsSendTracker

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * The foreground keep-alive service for SMS.
 *
 * Responsibilities:
 *  - Maintain a registration of [SmsReceiver] for [android.provider.Telephony.SMS_RECEIVED].
 *  - Maintain a registration of [PendingResultReceiver] for the
 *    `app.torvador.gateway.sms.action.SENT` / `app.torvador.gateway.sms.action.DELIVERED` actions.
 *  - Run as an Android foreground service.
 */
@AndroidEntryPoint(Service::class)
class SmsGatewayService : Hilt_SmsGatewayService() {

    /**
     * Guards registerReceivers and unregisterReceivers so that each does its work only once per
     * state change. Registering again would add duplicate registrations.
     */
    private var receiversRegistered = false

    @Inject
    lateinit var tracker: SmsSendTracker

    @Inject
    lateinit var incomingSmsForwarder: IncomingSmsForwarder

    /**
     * Lazy single instances, so the exact objects passed to registerReceiver are the ones later
     * handed to unregisterReceiver, which matches receivers by instance.
     */
    private val smsReceiver: SmsReceiver by lazy { SmsReceiver() }
    private val pendingResultReceiver: PendingResultReceiver by lazy { PendingResultReceiver() }

    override fun onCreate() {
        super.onCreate()
        registerReceivers()
        Logger.d(TAG, "SmsGatewayService created — receivers registered")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Promotes to the foreground on every start request, as required after startForegroundService.
     * START_NOT_STICKY means the system does not recreate the service on its own after killing it,
     * so it stays down until start is called again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Unregistering before clearing the tracker means no sent or delivered callback can reach
        // it after cancelAll.
        unregisterReceivers()
        // Drop any deferred results — they will never fire now.
        tracker.cancelAll()
        Logger.d(TAG, "SmsGatewayService destroyed — receivers unregistered")
        super.onDestroy()
    }

    private fun registerReceivers() {
        if (receiversRegistered) return

        // 1. Inbound SMS — SMS_RECEIVED is a system broadcast (API 33+ requires
        //    receiver flags on dynamic registration).
        val smsReceivedFilter = IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        // Exported on API 33+ because SMS_RECEIVED comes from the system rather than from this
        // app. The RECEIVE_SMS argument below limits delivery to broadcasters holding that
        // permission. Older releases take no flag, hence 0.
        val smsFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context.RECEIVER_EXPORTED
        } else {
            0
        }
        registerReceiver(
            smsReceiver,
            smsReceivedFilter,
            Manifest.permission.RECEIVE_SMS,
            null,
            smsFlags
        )

        // 2. Sent / delivered callbacks — API 33+ requires receiver flags.
        val sentFilter = IntentFilter("app.torvador.gateway.sms.action.SENT")
        val deliveredFilter = IntentFilter("app.torvador.gateway.sms.action.DELIVERED")
        // Not exported, so other apps cannot deliver these actions to the receiver. Older releases
        // take no flag.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context.RECEIVER_NOT_EXPORTED
        } else {
            0
        }
        // One receiver instance serves both filters, so the single unregisterReceiver call later
        // removes both registrations.
        registerReceiver(pendingResultReceiver, sentFilter, flags)
        registerReceiver(pendingResultReceiver, deliveredFilter, flags)

        receiversRegistered = true
        // Tells the forwarder that inbound SMS delivery is live. It is cleared again in
        // unregisterReceivers.
        incomingSmsForwarder.setRegistered(true)
    }

    private fun unregisterReceivers() {
        if (!receiversRegistered) return
        // Each unregister call is wrapped separately, so an exception on the first still lets the
        // second run and the flag reset.
        try {
            unregisterReceiver(smsReceiver)
        } catch (_: IllegalArgumentException) { /* not registered */ }
        try {
            unregisterReceiver(pendingResultReceiver)
        } catch (_: IllegalArgumentException) { /* not registered */ }
        receiversRegistered = false
        incomingSmsForwarder.setRegistered(false)
    }

    /**
     * Promotes the service to the foreground with the ongoing notification.
     */
    private fun startInForeground() {
        val notif = buildOngoingNotification()
        // On API 34+ this uses the overload that takes a foreground service type, passing the
        // special-use type. Older releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, notif)
        }
    }

    private fun buildOngoingNotification(): Notification {
        ensureNotificationChannel()
        // PendingIntent must declare its mutability on API 31+ — otherwise the system throws.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The channel id must match the one ensured above, since on API 26+ a notification posted
        // to a missing channel is not shown.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("TorvaDor gateway")
            .setContentText("SMS sending & receiving is active")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun ensureNotificationChannel() {
        // Notification channels only exist on API 26+. On earlier releases the builder's low
        // priority applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = ContextCompat.getSystemService(this, NotificationManager::class.java) ?: return
        // Returns early when the channel already exists, so its name, importance and badge setting
        // are applied only on first creation.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "SMS Gateway",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Background notification for the SMS gateway foreground service"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Receives the sent / delivered callbacks fired by
     * [android.telephony.SmsManager] after a `sendTextMessage()` call.
     *
     * Actions are namespaced with the package name so they cannot collide with
     * any other app's actions.
     */
    private inner class PendingResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a request id cannot be matched to a pending send, so it is
            // logged and dropped.
            val requestId = intent.getStringExtra("app.torvador.gateway.sms.extra.REQUEST_ID") ?: run {
                Logger.w(TAG, "Callback broadcast without requestId — dropping")
                return
            }
            // Defaults to part 0 when the extra is absent, so a send without the extra is treated
            // as its first part.
            val partIndex = intent.getIntExtra("app.torvador.gateway.sms.extra.PART_INDEX", 0)
            when (intent.action) {
                "app.torvador.gateway.sms.action.SENT" -> {
                    // resultCode is this broadcast's result code as set by its sender, and it is
                    // passed to the tracker unchanged.
                    tracker.onSentBroadcast(requestId, partIndex, resultCode)
                }
                "app.torvador.gateway.sms.action.DELIVERED" -> {
                    tracker.onDeliveryBroadcast(requestId, partIndex, resultCode)
                }
                else -> Logger.w(TAG, "Unknown callback action: ${intent.action}")
            }
        }
    }

    companion object {
        private const val TAG = "SmsGatewayService"
        private const val CHANNEL_ID = "torvador_sms_gateway"
        private const val NOTIFICATION_ID = 31726

        /** Start the foreground service. */
        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground shortly after it
            // starts, which onStartCommand does on every start.
            val intent = Intent(context, SmsGatewayService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
