/*
 * Renders the onboarding step that shows the device being set up and lets the user turn the
 * gateway on or off. It only reads OnboardingState for display and sends the switch change back
 * through state.onGatewayEnabledChange. Moving on and going back are left to the caller through
 * onNext and onBack, and Continue is never blocked, even on an unpaired device.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState

/** The device being set up: its model, its server, whether it is paired, and the gateway switch. */
@Composable
fun SetupDeviceScreen(state: OnboardingState, onNext: () -> Unit, onBack: () -> Unit) {
    OnboardingStep(stringResource(R.string.setup_device_title), onBack) {
        Text(stringResource(R.string.setup_device_model, state.deviceModel))
        Text(stringResource(R.string.setup_device_server, state.serverUrl))
        // Pairing is judged from the token alone: a null or blank deviceToken shows the not-paired
        // text.
        Text(
            stringResource(
                if (state.deviceToken.isNullOrBlank()) R.string.setup_device_not_paired else R.string.setup_device_paired,
            ),
        )
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all the width the switch leaves, which pushes the switch
            // to the end of the row.
            Text(stringResource(R.string.setup_device_gateway_enabled), Modifier.weight(1f))
            // The switch shows state.gatewayEnabled, so it only moves once the state itself
            // changes.
            Switch(checked = state.gatewayEnabled, onCheckedChange = state::onGatewayEnabledChange)
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.common_continue)) }
    }
}
