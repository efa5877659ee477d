/*
 * Draws one message summary as a card, and the mail icon used by the compose button. MessageRow
 * puts direction, number and status on one line, then the body, then the creation time.
 */
package app.torvador.gateway.messages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.relay.api.MessageSummaryDto
import java.text.DateFormat
import java.util.Date

@Composable
fun MessagesIconContent() {
    // The content description also serves as the compose button's accessible label.
    Icon(Icons.Filled.Email, contentDescription = stringResource(R.string.messages_compose))
}

@Composable
fun MessageRow(dto: MessageSummaryDto) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // Any direction other than "incoming" shows the outgoing arrow.
            val arrow = if (dto.direction == "incoming") "←" else "→"
            Text("$arrow ${dto.phoneNumber} · ${dto.status}", style = MaterialTheme.typography.labelMedium)
            Text(dto.text, style = MaterialTheme.typography.bodyMedium)
            // The millisecond timestamp is formatted as short date and time in the default locale
            // each time the row composes.
            Text(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(dto.createdAtMillis)),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
