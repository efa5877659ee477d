/*
 * Fills a badged box slot with a badge that shows the scheduled count, or leaves it empty.
 */
package app.torvador.gateway.messages

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class BadgedBoxContent(private val scheduledCount: State<Int>) {
    @Composable
    fun BoxScope.Content() {
        // A zero or negative count draws no badge at all.
        if (scheduledCount.value > 0) {
            Badge {
                BadgeCountText(scheduledCount).run { Content() }
            }
        }
    }
}
