package app.torvador.gateway.relay

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Telephony
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import app.torvador.gateway.TorvaDorApplication
import app.torvador.gateway.appContext
import app.torvador.gateway.awaitTrue
import app.torvador.gateway.grant
import app.torvador.gateway.oneSim
import app.torvador.gateway.pairWith
import app.torvador.gateway.resetWorkManager
import app.torvador.gateway.sms.SmsGatewayService
import com.android.internal.telephony.GsmAlphabet
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.backend.BackendStandIn
import standin.backend.BackendStandIn.Companion.forwarder

/** The gateway's background half: forwarding, relay and health, the wake-up alarm. */
@RunWith(RobolectricTestRunner::class)
class GatewayBackgroundTest {
    /**
     * Written from the HTTP server's thread and read by the test, hence a copy-on-write list.
     */
    private val posts = CopyOnWriteArrayList<String>()
    private val endpoint = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/hook") { exchange ->
            posts += exchange.requestBody.readBytes().decodeToString()
            // -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    /**
     * mail goes out through the backend, hook posts to the local endpoint, and dead points at port
     * 1, is expected to fail and names mail as its fallback.
     */
    private val backend = BackendStandIn(
        listOf(
            forwarder("mail", "email", "ops@example.com"),
            forwarder("hook", "webhook", "http://127.0.0.1:${endpoint.address.port}/hook"),
            forwarder("dead", "webhook", "http://127.0.0.1:1/gone", fallbackId = "mail"),
        ),
    ).start()
    private val app get() = appContext as Application

    @After fun tearDown() {
        // runCatching because a test may already have stopped the backend.
        runCatching { backend.stop() }
        endpoint.stop(0)
        resetWorkManager()
    }

    /** An SMS-DELIVER PDU in the GSM 7-bit alphabet, as the radio hands it to the system. */
    private fun deliverPdu(sender: String, text: String): ByteArray = ByteArrayOutputStream().apply {
        val digits = sender.removePrefix("+")
        write(byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()))
        (digits + "F".repeat(digits.length % 2)).chunked(2).forEach { write(it.reversed().toInt(16)) }
        write(byteArrayOf(0x00, 0x00, 0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00))
        // The text is packed into GSM 7-bit septets.
        write(GsmAlphabet.stringToGsm7BitPacked(text))
    }.toByteArray()

    @Test fun anIncomingSmsReachesEveryForwarderAndAFailedLegIsRetriedThenFallsBack() {
        pairWith(backend)
        grant(Manifest.permission.RECEIVE_SMS)
        Robolectric.buildService(SmsGatewayService::class.java).create()
        val journal = MessageJournal(appContext)

        // The broadcast carries the PDU and its 3gpp format as the system would deliver them.
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(deliverPdu("+79161234567", "Code 4711")))
                .putExtra("format", "3gpp"),
        )
        // The forwarder notes the time once every leg was tried.
        awaitTrue { DeviceTokenStore(appContext).lastMessageAt() > 0 }
        // The backend records one dispatch, the email leg, carrying the SMS text as a JSON string,
        // hence the trimmed quotes.
        assertEquals("Code 4711", backend.dispatches.single().body["text"].toString().trim('"'))
        assertTrue(posts.single().contains("\"phoneNumber\":\"+79161234567\""))
        // One entry per forwarder: mail and hook forwarded, dead queued for retry.
        assertEquals(
            listOf(JournalOutcome.FORWARDED, JournalOutcome.FORWARDED, JournalOutcome.QUEUED),
            journal.entries().map { it.outcome },
        )

        val work = WorkManagerImpl.getInstance(appContext)!!
        // The queued retry is found by the worker class name used as its tag.
        val queued = work.getWorkInfosByTag(ForwardRetryWorker::class.java.name).get().single()
        // The input is read off the main thread from WorkManager's own database so the test can
        // rerun the worker directly.
        val input = runBlocking(Dispatchers.IO) { work.workDatabase.workSpecDao().getWorkSpec(queued.id.toString())!!.input }
        // Builds the worker with the app's worker factory and the given runAttemptCount, then runs
        // it once.
        fun run(attempts: Int) = runBlocking {
            TestListenableWorkerBuilder<ForwardRetryWorker>(appContext, input, runAttemptCount = attempts)
                .setWorkerFactory((appContext as TorvaDorApplication).workerFactory).build().doWork()
        }
        // A failing first attempt asks WorkManager for a retry.
        assertEquals(ListenableWorker.Result.retry(), run(0))
        // On the last allowed attempt the worker gives up and the journal records a fallback to
        // email, which adds the second backend dispatch.
        assertEquals(ListenableWorker.Result.failure(), run(ForwardRetryWorker.MAX_ATTEMPTS - 1))
        val last = journal.entries().last()
        assertEquals(JournalOutcome.FALLBACK, last.outcome)
        assertEquals("email", last.channels)
        assertEquals(2, backend.dispatches.size)

        // A worker built with no input data fails.
        assertEquals(
            ListenableWorker.Result.failure(),
            runBlocking {
                TestListenableWorkerBuilder<ForwardRetryWorker>(appContext)
                    .setWorkerFactory((appContext as TorvaDorApplication).workerFactory).build().doWork()
            },
        )
    }

    @Test fun theRelayConnectsAndTheSelfCheckFollowsItAndThePowerState() {
        pairWith(backend)
        grant(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE)
        oneSim()
        val power = shadowOf(appContext.getSystemService(PowerManager::class.java))
        val notifications = shadowOf(appContext.getSystemService(NotificationManager::class.java))
        power.setIgnoringBatteryOptimizations(appContext.packageName, true)
        // startCommand(0, 1) runs onStartCommand; get returns the service to reach its relay
        // client and health monitor.
        val relay = Robolectric.buildService(RelayForegroundService::class.java).create().startCommand(0, 1).get()
        Robolectric.buildService(SmsGatewayService::class.java).create()

        awaitTrue { backend.relaySessions.size == 1 }
        awaitTrue { relay.relayClient.connectionState.value == RelayClient.ConnectionState.Connected }
        assertEquals(GatewayStatus.WORKING, relay.healthMonitor.runSelfCheck().status)
        // No power restriction notice while battery optimisation is ignored.
        assertNull(notifications.getNotification(PowerRestrictionNotifier.NOTIFICATION_ID))

        // Losing the exemption posts the notice on the next self-check, and regaining it removes
        // the notice.
        power.setIgnoringBatteryOptimizations(appContext.packageName, false)
        relay.healthMonitor.runSelfCheck()
        assertNotNull(notifications.getNotification(PowerRestrictionNotifier.NOTIFICATION_ID))
        power.setIgnoringBatteryOptimizations(appContext.packageName, true)
        relay.healthMonitor.runSelfCheck()
        assertNull(notifications.getNotification(PowerRestrictionNotifier.NOTIFICATION_ID))

        backend.stop()
        awaitTrue { relay.relayClient.connectionState.value != RelayClient.ConnectionState.Connected }
        // Just after the disconnect the status is still WORKING.
        assertEquals(GatewayStatus.WORKING, relay.healthMonitor.runSelfCheck().status)
        // Only after RED_GRACE_MS without a connection does the check drop to LIMITED.
        Thread.sleep(GatewayHealthMonitor.RED_GRACE_MS)
        assertEquals(GatewayStatus.LIMITED, relay.healthMonitor.runSelfCheck().status)
    }

    @Test fun theWakeUpAlarmStartsTheGatewayOnlyOnAPairedEnabledDevice() {
        // The wake-up alarm is already armed when the test begins and is found by its repeat
        // interval.
        val alarm = shadowOf(appContext.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { it.interval == ForceStopScheduler.INTERVAL_MS }
        fun fire(): String? {
            alarm.operation!!.send()
            // The broadcast is handled on the main looper, so it is idled before started services
            // are read.
            ShadowLooper.idleMainLooper()
            return shadowOf(app).nextStartedService?.component?.className
        }
        // Unpaired, the alarm starts nothing.
        assertNull(fire())
        pairWith(backend)
        // Clears services started before the alarm so only the alarm's own start is read.
        shadowOf(app).clearStartedServices()
        assertEquals(RelayForegroundService::class.java.name, fire())
        DeviceTokenStore(appContext).setGatewayEnabled(false)
        // Paired but disabled, the alarm starts nothing again.
        assertNull(fire())
    }
}
