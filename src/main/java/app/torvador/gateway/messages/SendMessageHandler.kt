/*
 * Sends one message through the messages holder; success closes the compose dialog and an error
 * goes to the callback.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class SendMessageHandler(
    private val holder: MessagesStateHolder,
    private val phone: String,
    private val text: String,
    private val onResult: (SendMessageError) -> Unit,
    private val showComposeDialog: MutableState<Boolean>,
) {
    suspend fun send() {
        val e = holder.sendMessage(phone, text)
        // A null error means success, and on failure the dialog flag is left as it was.
        if (e == null) {
            showComposeDialog.value = false
        } else {
            onResult(e)
        }
    }
}
