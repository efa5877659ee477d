/*
 * Stores each edit of the message text and clears any send error shown for the previous text.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class TextChangeHandler(
    private val text: MutableState<String>,
    private val errorMessage: MutableState<SendMessageError?>,
) : (String) -> Unit {
    override fun invoke(newText: String) {
        text.value = newText
        errorMessage.value = null
    }
}
