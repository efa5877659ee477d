/*
 * Chooses what the app's root shows: the dashboard when a device token is stored, or an unpaired
 * start screen whose button calls onStartSetup. RootGate reads pairing once on first composition
 * and again on every resume, so coming back from setup switches screens without a restart.
 * UpdateReadySnackbar reacts to a boolean state and calls onRestart only when the user takes the
 * snackbar's action.
 */
package app.torvador.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.torvador.gateway.dashboard.DashboardScreen
import app.torvador.gateway.relay.DeviceTokenStore

/** The dashboard once this device is paired, else a start screen that leads into setup. */
@Composable
fun RootGate(onStartSetup: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the context, so the store is built once per composition host; it receives the
    // application context rather than the composing one.
    val store = remember(context) { DeviceTokenStore(context.applicationContext) }
    // A null, empty or whitespace-only token counts as unpaired, the same test used on resume.
    var paired by remember { mutableStateOf(!store.token().isNullOrBlank()) }
    // Setup runs in another activity; coming back from it resumes this one.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        paired = !store.token().isNullOrBlank()
    }
    if (paired) {
        DashboardScreen(modifier)
    } else {
        Column(
            modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(stringResource(R.string.root_not_paired_title), style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.root_not_paired_body))
            Spacer(Modifier.height(24.dp))
            Button(onClick = onStartSetup, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.root_start_setup))
            }
        }
    }
}

/** Once [readyToInstall] turns true, offers a restart that installs the downloaded update. */
@Composable
fun UpdateReadySnackbar(state: SnackbarHostState, readyToInstall: State<Boolean>, onRestart: () -> Unit) {
    val message = stringResource(R.string.update_ready_message)
    val action = stringResource(R.string.update_restart)
    // Keyed on the flag's value: a change cancels the waiting showSnackbar call and restarts the
    // effect, so a later true after false shows the snackbar again.
    LaunchedEffect(readyToInstall.value) {
        // A false value only ends this run of the effect; nothing is shown.
        if (!readyToInstall.value) return@LaunchedEffect
        // Indefinite keeps the snackbar up until the action or a dismissal, and showSnackbar
        // suspends until one of them happens.
        val result = state.showSnackbar(message, actionLabel = action, duration = SnackbarDuration.Indefinite)
        // A dismissal returns without calling onRestart.
        if (result == SnackbarResult.ActionPerformed) onRestart()
    }
}
