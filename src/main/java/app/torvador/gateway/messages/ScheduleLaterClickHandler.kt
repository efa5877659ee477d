/*
 * On click, passes the canonical phone and the current message text to onScheduleLater; when
 * canonicalPhoneOrNull returns null, nothing is scheduled.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class ScheduleLaterClickHandler(
    private val phone: String,
    private val invalidPhoneMessage: String,
    private val errorMessage: MutableState<SendMessageError?>,
    private val onScheduleLater: (String, String) -> Unit,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        canonicalPhoneOrNull(phone, invalidPhoneMessage, errorMessage)
            ?.let { onScheduleLater(it, text.value) }
    }
}
