/*
 * Shows the first onboarding screen: a title and an explanation centred on the page, a main button
 * to begin pairing and a text button for manual connection. It holds no state; both buttons only
 * call the callbacks the caller passes, so navigation stays with the caller.
 */
package app.torvador.gateway.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R

/** First onboarding step: what the app does, then pairing or the manual connection. */
@Composable
fun WelcomeScreen(onGetStarted: () -> Unit, onOpenSettings: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(stringResource(R.string.welcome_title), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.welcome_body), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        // Full width, so the main action spans the screen below the text.
        Button(onClick = onGetStarted, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.welcome_get_started))
        }
        // A text button drawn without fill under the main button; it only calls onOpenSettings.
        TextButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.welcome_connect_manually))
        }
    }
}
