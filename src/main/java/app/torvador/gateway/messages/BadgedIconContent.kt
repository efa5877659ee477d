/*
 * Draws the messages icon inside a badged box whose badge slot is driven by the shared scheduled
 * count state.
 */
package app.torvador.gateway.messages

import androidx.compose.material3.BadgedBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class BadgedIconContent(private val scheduledCount: State<Int>) {
    @Composable
    fun Content() {
        BadgedBox(badge = {
            BadgedBoxContent(scheduledCount).run { Content() }
        }) {
            MessagesIconContent()
        }
    }
}
