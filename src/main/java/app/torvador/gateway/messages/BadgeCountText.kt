/*
 * Shows the scheduled count as text inside a row scope, for use within the badge.
 */
package app.torvador.gateway.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class BadgeCountText(private val scheduledCount: State<Int>) {
    @Composable
    fun RowScope.Content() {
        // Reading value here makes this text recompose whenever the count changes.
        Text(text = scheduledCount.value.toString())
    }
}
