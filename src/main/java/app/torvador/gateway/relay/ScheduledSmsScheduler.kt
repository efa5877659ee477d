/*
 * Schedules one-off SMS for a future time. Each SMS is stored as a JSON entry in SharedPreferences
 * and gets its own alarm, whose broadcast reaches ScheduledSmsReceiver, which then calls sendDue
 * on the injected singleton. The stored list is the reference for everything else: rearmAll
 * rebuilds the alarms from it, sendDue looks each SMS up by id and drops it after a single try,
 * and pendingCount follows the list's size after every save.
 */
package app.torvador.gateway.relay

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.edit
import app.torvador.gateway.core.Logger
import app.torvador.gateway.sms.SmsSlice
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

sealed class ScheduleOutcome {
    data class Scheduled(val id: String, val atMillis: Long) : ScheduleOutcome()
    /** The time had passed already; nothing was scheduled. */
    object TimeInPast : ScheduleOutcome()
}

data class ScheduledSms(val id: String, val phone: String, val text: String, val atMillis: Long)

/**
 * Keeps scheduled SMS (SharedPreferences) and arms one alarm each, exact where the app may set
 * exact alarms. [ScheduledSmsReceiver] sends each at its time and drops it.
 */
@Singleton
class ScheduledSmsScheduler @Inject constructor(@param:ApplicationContext private val context: Context) {
    private val prefs = context.getSharedPreferences("scheduled_sms", Context.MODE_PRIVATE)
    /**
     * This reads storage during construction, so prefs has to be declared above it, because
     * property initializers run in declaration order.
     */
    private val count = MutableStateFlow(pending().size)

    /** How many scheduled SMS wait to be sent. */
    val pendingCount: StateFlow<Int> = count

    @Synchronized
    fun schedule(phone: String, text: String, atMillis: Long): ScheduleOutcome {
        // A time equal to now also counts as past.
        if (atMillis <= System.currentTimeMillis()) return ScheduleOutcome.TimeInPast
        val sms = ScheduledSms(UUID.randomUUID().toString(), phone, text, atMillis)
        // Stored before the alarm is armed, so the entry exists by the time its alarm can fire.
        save(pending() + sms)
        arm(sms)
        return ScheduleOutcome.Scheduled(sms.id, atMillis)
    }

    @Synchronized
    fun pending(): List<ScheduledSms> {
        val all = JSONArray(prefs.getString(KEY, "[]"))
        return (0 until all.length()).map {
            val o = all.getJSONObject(it)
            ScheduledSms(o.getString("id"), o.getString("phone"), o.getString("text"), o.getLong("at"))
        }
    }

    /** Arms the alarm of every pending SMS again, as after a restart. */
    fun rearmAll() {
        // Alarms are cleared when the device reboots but the stored list is not, and re-arming an
        // SMS replaces its alarm rather than adding a second one.
        pending().forEach(::arm)
    }

    /** Sends the SMS [id] through the SMS slice, then drops it whatever came of the send. */
    suspend fun sendDue(id: String) {
        // An id that is not in the list, such as one already sent, is ignored.
        val sms = pending().firstOrNull { it.id == id } ?: return
        try {
            SmsSlice.send(context, sms.phone, sms.text)
        } catch (e: Exception) {
            Logger.w(LOG_TAG, "scheduled SMS failed: ${e.message}")
        } finally {
            // Removal runs even when the send threw, so a failed SMS is never tried again. The
            // list is read again under the lock, which keeps any SMS scheduled in the meantime.
            synchronized(this) { save(pending().filterNot { it.id == id }) }
        }
    }

    private fun save(list: List<ScheduledSms>) {
        val array = JSONArray()
        list.forEach {
            array.put(JSONObject().put("id", it.id).put("phone", it.phone).put("text", it.text).put("at", it.atMillis))
        }
        prefs.edit { putString(KEY, array.toString()) }
        count.value = list.size
    }

    private fun arm(sms: ScheduledSms) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        // The request code comes from the id, so the same SMS always maps to the same
        // PendingIntent.
        val operation = PendingIntent.getBroadcast(
            context, sms.id.hashCode(),
            Intent(context, ScheduledSmsReceiver::class.java).putExtra(EXTRA_ID, sms.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Below API 31 an exact alarm needs no permission. From API 31 the exact kind is used only
        // when allowed; otherwise the system may deliver the alarm later. Both kinds also fire in
        // Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, sms.atMillis, operation)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, sms.atMillis, operation)
        }
    }

    companion object {
        const val EXTRA_ID = "app.torvador.gateway.extra.SCHEDULED_SMS_ID"
        private const val KEY = "pending"
        private const val LOG_TAG = "ScheduledSmsScheduler"
    }
}

/** Fired at a scheduled SMS's time: sends it. */
@AndroidEntryPoint(BroadcastReceiver::class)
class ScheduledSmsReceiver : Hilt_ScheduledSmsReceiver() {
    @Inject lateinit var scheduler: ScheduledSmsScheduler

    override fun onReceive(context: Context, intent: Intent) {
        // Hilt's generated base class injects scheduler during super.onReceive, so that call must
        // come first.
        super.onReceive(context, intent)
        val id = intent.getStringExtra(ScheduledSmsScheduler.EXTRA_ID) ?: return
        // goAsync keeps the broadcast alive after onReceive returns, and finish runs in finally so
        // the broadcast is released even when sendDue throws.
        val result = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                scheduler.sendDue(id)
            } finally {
                result.finish()
            }
        }
    }
}
