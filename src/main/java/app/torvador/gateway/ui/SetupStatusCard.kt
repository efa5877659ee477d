/*
 * Draws a setup step as a full-width card. A header row holds the title and a colored state label,
 * the body text sits beneath, and any content the caller passes, such as buttons, comes last.
 */
package app.torvador.gateway.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

enum class SetupStepState { DONE, ACTION_NEEDED, UNKNOWN }

/** A card for one setup step: its title, a state label, the explanation and optional actions. */
@Composable
fun SetupStatusCard(
    title: String,
    body: String,
    state: SetupStepState,
    content: @Composable () -> Unit = {},
) {
    // Each state maps to a fixed label and its own color. The when is exhaustive, so adding an
    // enum value forces a new branch here.
    val (label, color) = when (state) {
        SetupStepState.DONE -> "Done" to Color(0xFF2E7D32)
        SetupStepState.ACTION_NEEDED -> "Action needed" to Color(0xFFC62828)
        SetupStepState.UNKNOWN -> "Unknown" to Color(0xFF616161)
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row {
                // weight(1f) gives the title all remaining width, which pushes the label to the
                // end of the row.
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Text(label, color = color, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(4.dp))
            Text(body, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}
