/*
 * Ends a send attempt started by SendClickHandler, clearing the sending flag and showing the error
 * passed back by onSend.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class SendResultHandler(
    private val sending: MutableState<Boolean>,
    private val errorMessage: MutableState<SendMessageError?>,
) : (SendMessageError) -> Unit {
    override fun invoke(error: SendMessageError) {
        sending.value = false
        errorMessage.value = error
    }
}
