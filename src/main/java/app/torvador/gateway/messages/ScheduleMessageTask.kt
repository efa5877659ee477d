/*
 * Schedules an SMS through the scheduled holder and stores the returned outcome in shared state so
 * the UI can react to it.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

import app.torvador.gateway.relay.ScheduleOutcome
import app.torvador.gateway.scheduled.ScheduledSmsStateHolder

internal class ScheduleMessageTask(
    private val scheduledHolder: ScheduledSmsStateHolder,
    private val phone: String,
    private val text: String,
    private val atMillis: Long,
    private val scheduleResult: MutableState<ScheduleOutcome?>,
) {
    /**
     * Suspends until scheduling finishes, and the result state keeps its old value until then.
     */
    suspend fun run() {
        val outcome = scheduledHolder.schedule(phone, text, atMillis)
        scheduleResult.value = outcome
    }
}
