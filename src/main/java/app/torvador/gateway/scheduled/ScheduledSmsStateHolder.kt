/*
 * Wraps the application's scheduled SMS scheduler, obtained through SmsSlice, and exposes its
 * pending count as a StateFlow and its schedule call as a suspend function.
 */
package app.torvador.gateway.scheduled

import android.content.Context
import app.torvador.gateway.relay.ScheduleOutcome
import app.torvador.gateway.sms.SmsSlice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** The messages screen's view of scheduled SMS: scheduling one, and how many are pending. */
class ScheduledSmsStateHolder(context: Context) {
    private val scheduler = SmsSlice.from(context).scheduledSmsScheduler()

    val scheduledCount: StateFlow<Int> = scheduler.pendingCount

    /**
     * The scheduler call runs on Dispatchers.IO, so a caller on the main thread is not blocked
     * while it works.
     */
    suspend fun schedule(phone: String, text: String, atMillis: Long): ScheduleOutcome =
        withContext(Dispatchers.IO) { scheduler.schedule(phone, text, atMillis) }
}
