/*
 * Renders the first onboarding step, where the user either types a server URL and device token by
 * hand or picks pairing with a code instead. Both text fields read from and write back to the
 * passed-in OnboardingState, so the screen keeps no input state of its own. Navigation is left to
 * the three callbacks, which are called directly on click. Continue is enabled only while the
 * server URL has non-blank text.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.ui.theme.TorvaDorTheme

@Composable
fun ConnectAccountScreen(
    state: OnboardingState,
    onManualContinue: () -> Unit,
    onOpenPairCode: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scroll is applied before padding, so the 24dp inset scrolls with the content and the form
    // stays reachable on short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.content_desc_back),
                )
            }
            Text(
                stringResource(R.string.onboarding_step1_title),
                style = MaterialTheme.typography.titleLarge,
            )
        }

        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.connect_account_manual_label),
            style = MaterialTheme.typography.labelLarge,
        )

        Spacer(Modifier.height(8.dp))
        // Each edit goes straight to state; the field shows the new text only after
        // state.serverUrl changes and the screen recomposes. The Uri keyboard type asks the input
        // method for a URL-friendly layout.
        OutlinedTextField(
            value = state.serverUrl,
            onValueChange = state::onServerUrlChange,
            label = { Text(stringResource(R.string.connect_account_server_url_label)) },
            placeholder = { Text(stringResource(R.string.connect_account_server_url_placeholder)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(8.dp))
        // A null token is shown as empty text. Any edit hands onDeviceTokenChange a non-null
        // String, including an empty one after the field is cleared.
        OutlinedTextField(
            value = state.deviceToken ?: "",
            onValueChange = { newVal -> state.onDeviceTokenChange(newVal) },
            label = { Text(stringResource(R.string.connect_account_device_token_label)) },
            placeholder = { Text(stringResource(R.string.connect_account_device_token_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(24.dp))
        Text(
            stringResource(R.string.connect_account_other_options),
            style = MaterialTheme.typography.labelLarge,
        )

        // Pairing by code skips the manual fields entirely; the fields' contents are not checked
        // before onOpenPairCode runs.
        TextButton(onClick = onOpenPairCode, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.connect_account_pair_with_code_option))
        }

        Spacer(Modifier.height(16.dp))

        // Only blankness is checked: a URL of just spaces keeps the button disabled, while any
        // non-blank text such as "abc" enables it. The device token is not checked, so continuing
        // with an empty token is allowed.
        Button(
            onClick = onManualContinue,
            enabled = state.serverUrl.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.continue_btn))
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun ConnectAccountScreenPreview() {
    TorvaDorTheme {
        // The state is seeded with a URL so the preview shows the Continue button enabled.
        ConnectAccountScreen(
            state = OnboardingState().also {
                it.onServerUrlChange("https://api.sms-gateway.example/api/v1")
            },
            onManualContinue = {},
            onOpenPairCode = {},
            onBack = {},
        )
    }
}
