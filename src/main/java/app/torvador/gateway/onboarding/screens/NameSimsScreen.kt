/*
 * Shows one text field per detected SIM for naming it, then starts pairing with the names entered.
 * The fields' text lives in a state list indexed like state.detectedSims, and the save button
 * pairs each SIM's slot with the name at its index. Pairing goes through pairWithoutSimNames,
 * which receives the loading and error states that drive the button and the error line.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.data.SimNaming

/** Names each detected SIM, then pairs with those names (the pair code screen defers pairing here). */
@Composable
fun NameSimsScreen(state: OnboardingState, onSave: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the detected list, so a new detection resets every name to empty and keeps this
    // list the same size as the SIM list for the index lookups below.
    val names = remember(state.detectedSims) { mutableStateListOf(*Array(state.detectedSims.size) { "" }) }
    // The save button is disabled while this is true; the state is handed to pairWithoutSimNames.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    OnboardingStep(stringResource(R.string.name_sims_title), onBack) {
        // Slots are shown one-based, so slot 0 appears as 1, next to the SIM's display name.
        state.detectedSims.forEachIndexed { i, sim ->
            OutlinedTextField(
                value = names[i],
                onValueChange = { names[i] = it },
                label = { Text(stringResource(R.string.name_sims_label, sim.slot + 1, sim.displayName)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
        }
        // Shows the error that pairing leaves in errorMessage, if any.
        errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))
        // Names may be empty; each SIM goes out with whatever its field holds, keyed by its slot
        // rather than its position in the list.
        Button(
            onClick = {
                val sims = state.detectedSims.mapIndexed { i, sim -> SimNaming(sim.slot, names[i]) }
                pairWithoutSimNames(scope, isLoading, context, state, onSave, errorMessage, sims)
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.name_sims_save)) }
    }
}
