/*
 * Opens the compose dialog as a plain function object by setting its shared flag to true.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class ShowComposeDialogAction(
    private val showComposeDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showComposeDialog.value = true
    }
}
