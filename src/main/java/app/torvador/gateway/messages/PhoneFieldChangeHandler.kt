/*
 * Stores edits to the phone field, rewriting the text through E164.autoCorrect and clearing any
 * shown send error on every keystroke.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.torvador.gateway.core.E164

internal class PhoneFieldChangeHandler(
    private val phoneField: MutableState<TextFieldValue>,
    private val errorMessage: MutableState<SendMessageError?>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        val newPhone = E164.autoCorrect(value.text)
        // When auto-correction changed the text, put the cursor at its end.
        phoneField.value = if (newPhone != value.text) {
            // Corrected text may differ in length from what was typed, so the old selection could
            // fall outside it.
            TextFieldValue(newPhone, TextRange(newPhone.length))
        } else {
            value
        }
        errorMessage.value = null
    }
}
