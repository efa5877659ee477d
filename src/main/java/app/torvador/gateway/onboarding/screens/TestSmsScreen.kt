/*
 * Lets the user type a phone number, send one test SMS through SmsSlice and see whether it went
 * out. The number, the last result and a sending flag are remembered Compose state local to this
 * screen: they survive recomposition but are reset once the screen leaves the composition. The
 * send runs in a coroutine from rememberCoroutineScope, which is cancelled along with the screen.
 * Finish and the guide link only call back to the caller, so the test is optional.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.core.E164
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.sms.SmsSlice
import kotlinx.coroutines.launch

/** Sends a test SMS to a typed number through the app's SMS sending and shows what came of it. */
@Composable
fun TestSmsScreen(state: OnboardingState, onFinish: () -> Unit, onOpenGuide: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    // Resolved here because stringResource only works during composition; the click handler below
    // uses context.getString instead.
    val testText = stringResource(R.string.test_sms_text, state.deviceModel)

    OnboardingStep(stringResource(R.string.test_sms_title), onBack) {
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = E164.autoCorrect(it) },
            label = { Text(stringResource(R.string.test_sms_phone_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                sending.value = true
                scope.launch {
                    // runCatching turns a thrown send into the failure text, which embeds the
                    // exception's message even when that message is null; a normal return yields
                    // the sent text.
                    result.value = runCatching { SmsSlice.send(context, phone.value, testText) }.fold(
                        { context.getString(R.string.test_sms_sent) },
                        { context.getString(R.string.test_sms_failed, it.message) },
                    )
                    sending.value = false
                }
            },
            enabled = !sending.value && phone.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.test_sms_send)) }
        result.value?.let { Text(it) }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.test_sms_finish)) }
        TextButton(onClick = onOpenGuide, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.test_sms_guide)) }
    }
}
