/*
 * Shows the label for one messages filter as a single line of text.
 */
package app.torvador.gateway.messages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class FilterLabelText(private val filter: MessagesFilter) {
    @Composable
    fun Content() {
        // Long labels stay on one line instead of wrapping.
        Text(stringResource(filterLabelRes(filter)), softWrap = false, maxLines = 1)
    }
}
