/*
 * Shows the closing onboarding message for the device model and hands leaving onboarding to the
 * caller through onGoToDashboard, with back going through onBack.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState

/** The last onboarding step. */
@Composable
fun SuccessScreen(state: OnboardingState, onGoToDashboard: () -> Unit, onBack: () -> Unit) {
    OnboardingStep(stringResource(R.string.success_title), onBack) {
        // success_body takes the device model as its only format argument.
        Text(stringResource(R.string.success_body, state.deviceModel))
        Spacer(Modifier.height(16.dp))
        Button(onClick = onGoToDashboard, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.success_go_to_dashboard))
        }
    }
}
