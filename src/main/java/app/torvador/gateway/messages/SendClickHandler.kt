/*
 * On click, checks the phone, raises the sending flag, then calls onSend with a SendResultHandler
 * that lowers the flag and shows the reported error.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class SendClickHandler(
    private val onSend: (String, String, (SendMessageError) -> Unit) -> Unit,
    private val errorMessage: MutableState<SendMessageError?>,
    private val phone: String,
    private val invalidPhoneMessage: String,
    private val sending: MutableState<Boolean>,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Cleared first so an earlier attempt's error does not linger.
        errorMessage.value = null
        val canonicalPhone = canonicalPhoneOrNull(phone, invalidPhoneMessage, errorMessage) ?: return
        sending.value = true
        onSend(canonicalPhone, text.value, SendResultHandler(sending, errorMessage))
    }
}
