/*
 * Lays out the message list, its filter chips and the compose dialog, and works out the time for a
 * scheduled send. MessagesSection reads the filtered list from MessagesStateHolder, writes the
 * chosen filter back into it, and opens ComposeDialog through a shared boolean state. The dialog's
 * send and schedule actions run in the section's coroutine scope, so they survive recomposition
 * but are cancelled when the section leaves composition. nextOccurrence turns a typed HH:mm into
 * epoch milliseconds for scheduling.
 */
package app.torvador.gateway.messages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.relay.ScheduleOutcome
import app.torvador.gateway.scheduled.ScheduledSmsStateHolder
import java.util.Calendar
import kotlinx.coroutines.launch

/** The message list with its filters, and the compose dialog that sends now or schedules. */
@Composable
fun MessagesSection(holder: MessagesStateHolder, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the context, so the scheduled-message holder and the count it exposes are created
    // once, not on every recomposition.
    val scheduledHolder = remember(context) { ScheduledSmsStateHolder(context) }
    // collectAsState recomposes the icon whenever the count's flow emits.
    val scheduledCount = scheduledHolder.scheduledCount.collectAsState()
    // Shared with the dialog and the handlers, so any of them can close the dialog by setting it
    // to false.
    val showComposeDialog = remember { mutableStateOf(false) }

    Column(modifier) {
        Row {
            Text(stringResource(R.string.messages_title), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = ShowComposeDialogAction(showComposeDialog)) {
                BadgedIconContent(scheduledCount).Content()
            }
        }
        Row {
            // One chip per enum entry, in declaration order; a tap sets holder.filter, which
            // changes what holder.visible returns on its next read.
            MessagesFilter.entries.forEach { filter ->
                FilterChip(
                    selected = holder.filter == filter,
                    onClick = { holder.filter = filter },
                    label = { FilterLabelText(filter).Content() },
                )
                Spacer(Modifier.width(4.dp))
            }
        }
        // Read once per composition, so the empty text and the list use the same filtered
        // snapshot.
        val items = holder.visible
        // The list below is still composed when this text shows; it simply has no items.
        if (items.isEmpty()) Text(stringResource(R.string.messages_empty))
        LazyColumn {
            // Items are addressed by their index into the filtered snapshot.
            items(items.size) { index -> MessageItemContent(items).run { Content(index) } }
        }
    }

    // The dialog is composed only while the flag is true, so its remembered fields start empty
    // each time it opens.
    if (showComposeDialog.value) {
        ComposeDialog(
            showComposeDialog = showComposeDialog,
            onSend = { phone, text, onResult ->
                scope.launch { SendMessageHandler(holder, phone, text, onResult, showComposeDialog).send() }
            },
            onSchedule = { phone, text, atMillis, result ->
                scope.launch { ScheduleMessageTask(scheduledHolder, phone, text, atMillis, result).run() }
            },
        )
    }
}

@Composable
private fun ComposeDialog(
    showComposeDialog: MutableState<Boolean>,
    onSend: (String, String, (SendMessageError) -> Unit) -> Unit,
    onSchedule: (String, String, Long, MutableState<ScheduleOutcome?>) -> Unit,
) {
    // TextFieldValue keeps the cursor and selection along with the text.
    val phoneField = remember { mutableStateOf(TextFieldValue("")) }
    val text = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<SendMessageError?>(null) }
    val sending = remember { mutableStateOf(false) }
    // Non-null once "schedule later" has accepted a phone and body; it holds them and shows the
    // time field.
    val scheduleFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    val timeField = remember { mutableStateOf("") }
    // Filled by the schedule task through the state passed to onSchedule; while null, no outcome
    // line is shown.
    val scheduleResult = remember { mutableStateOf<ScheduleOutcome?>(null) }
    // Resolved here because the click handlers run outside composition, where stringResource can't
    // be called.
    val invalidPhoneMessage = stringResource(R.string.messages_invalid_phone)

    // Tapping outside the dialog or pressing back closes it without sending.
    AlertDialog(
        onDismissRequest = { showComposeDialog.value = false },
        title = { Text(stringResource(R.string.messages_compose)) },
        text = {
            Column {
                OutlinedTextField(
                    value = phoneField.value,
                    onValueChange = PhoneFieldChangeHandler(phoneField, errorMessage),
                    label = { Text(stringResource(R.string.messages_phone)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = text.value,
                    onValueChange = TextChangeHandler(text, errorMessage),
                    label = { Text(stringResource(R.string.messages_text)) },
                )
                // The time pick for "schedule later": the next time the clock shows HH:mm.
                scheduleFor.value?.let { (phone, body) ->
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = timeField.value,
                        onValueChange = { timeField.value = it },
                        label = { Text(stringResource(R.string.messages_schedule_time)) },
                        singleLine = true,
                    )
                    // An unparsable or out-of-range time gives null and the tap does nothing; the
                    // phone and body are the ones captured when "schedule later" was pressed, not
                    // the fields' current text.
                    TextButton(onClick = {
                        nextOccurrence(timeField.value)?.let { onSchedule(phone, body, it, scheduleResult) }
                    }) { Text(stringResource(R.string.messages_schedule)) }
                }
                // The when covers both outcomes and the idle null state, so it stays exhaustive.
                when (val outcome = scheduleResult.value) {
                    is ScheduleOutcome.Scheduled -> Text(stringResource(R.string.messages_scheduled, timeField.value))
                    ScheduleOutcome.TimeInPast -> Text(stringResource(R.string.messages_schedule_in_past))
                    null -> Unit
                }
                // Shows either a phone error or a send error; the field change handlers receive
                // errorMessage as well.
                errorMessage.value?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = SendClickHandler(onSend, errorMessage, phoneField.value.text, invalidPhoneMessage, sending, text),
                enabled = !sending.value,
            ) { Text(stringResource(R.string.messages_send)) }
        },
        dismissButton = {
            TextButton(
                onClick = ScheduleLaterClickHandler(
                    phoneField.value.text, invalidPhoneMessage, errorMessage,
                    { phone, body -> scheduleFor.value = phone to body }, text,
                ),
            ) { Text(stringResource(R.string.messages_schedule_later)) }
        },
    )
}

/** The next moment, from now, at which the clock shows [hhmm]; null when it is no time. */
internal fun nextOccurrence(hhmm: String, now: Calendar = Calendar.getInstance()): Long? {
    // Takes one or two hour digits and exactly two minute digits after trimming: "7:05" passes,
    // while "7:5" and "07:05pm" give null.
    val match = Regex("^(\\d{1,2}):(\\d{2})$").find(hhmm.trim()) ?: return null
    val (h, m) = match.destructured
    // The pattern allows up to 99 in each part, so the range check happens here: "24:00" and
    // "12:60" give null.
    if (h.toInt() > 23 || m.toInt() > 59) return null
    // Works on a copy, so the caller's calendar is left unchanged; seconds and milliseconds are
    // zeroed so the result falls exactly on the minute.
    val at = (now.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, h.toInt())
        set(Calendar.MINUTE, m.toInt())
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // A time equal to or before now moves to the next day: at 14:30, "09:00" and "14:30" both give
    // tomorrow, while "15:00" stays today. Adding a calendar day keeps the clock time the same.
    if (!at.after(now)) at.add(Calendar.DAY_OF_MONTH, 1)
    return at.timeInMillis
}
