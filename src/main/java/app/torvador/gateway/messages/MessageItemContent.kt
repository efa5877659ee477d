/*
 * Draws one entry of a lazy message list: the row for the summary at the given index, then a
 * vertical gap.
 */
package app.torvador.gateway.messages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.torvador.gateway.relay.api.MessageSummaryDto

internal class MessageItemContent(private val items: List<MessageSummaryDto>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, because an out-of-range index throws here.
        val dto = items[index]
        MessageRow(dto)
        Spacer(modifier = Modifier.height(8.dp))
    }
}
