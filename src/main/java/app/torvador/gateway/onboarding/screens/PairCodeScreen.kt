/*
 * Collects a device model and a six-digit pairing code, then pairs this device with the server.
 * The Connect button checks the READ_PHONE_STATE permission and asks for it if it is missing.
 * Either way, proceedAfterPhonePermission then counts the active SIMs. With two or more SIMs it
 * stores them on the state and hands off to the SIM-naming step. Otherwise pairWithoutSimNames
 * runs PairingController.performPairing in a coroutine and turns the result into navigation or an
 * error text. The isLoading and errorMessage holders are remembered in the composable and passed
 * by reference, so the helpers' writes, including those from the coroutine, recompose the screen.
 */
package app.torvador.gateway.onboarding.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.data.PairingController
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.onboarding.data.SimNaming
import app.torvador.gateway.sms.MultiSimSelector
import app.torvador.gateway.ui.theme.TorvaDorTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Onboarding screen where the user enters the 6-digit pairing code to pair this device.
 */
@Composable
fun PairCodeScreen(
    state: OnboardingState,
    /** Called after successful pairing. */
    onSubmitted: () -> Unit,
    onNameSims: () -> Unit,
    onBack: () -> Unit,
    onOpenManual: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Used both to start the dashboard browser intent and by the pairing helpers, which switch to
    // the application context when listing SIMs.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so they survive recomposition, and passed as MutableState rather than values so
    // the helper functions can update what this screen shows.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Phone-state permission is needed to list active SIMs; continue whatever the result.
    val phoneStateLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ ->
        proceedAfterPhonePermission(
            context, state, onNameSims, scope, isLoading, onSubmitted, errorMessage,
        )
    }

    // Vertical scrolling lets the form go beyond the screen height instead of clipping the lower
    // buttons.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                )
            }
            Text(
                text = stringResource(R.string.pair_code_title),
                style = MaterialTheme.typography.titleLarge,
            )
        }

        Spacer(Modifier.height(16.dp))

        Text(
            text = stringResource(R.string.pair_code_instructions),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.pair_code_hint),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))
        TextButton(
            onClick = {
                val url = state.serverUrl.trimEnd('/') + "/web/register"
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            // Lets startActivity succeed even when the context is not an Activity,
                            // which otherwise requires this flag.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.pair_open_dashboard), textDecoration = TextDecoration.Underline)
        }

        Spacer(Modifier.height(20.dp))

        // Device model
        OutlinedTextField(
            value = state.deviceModel,
            onValueChange = { state.onDeviceModelChange(it) },
            label = { Text(stringResource(R.string.pair_device_model)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )

        Spacer(Modifier.height(16.dp))

        // 6-digit code input (numeric only).
        val codeError = errorMessage.value
        // Any edit clears a shown error. The null check skips a needless state write when there is
        // no error.
        OutlinedTextField(
            value = state.sixDigitCode,
            onValueChange = {
                state.onSixDigitCodeChange(it)
                if (errorMessage.value != null) errorMessage.value = null
            },
            label = { Text(stringResource(R.string.pair_code_label)) },
            placeholder = { Text("000000") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = codeError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )

        // codeError is read once per composition, so the error colour on the field and this
        // message always agree.
        if (codeError != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = codeError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Enabled only when exactly six characters are stored and no pairing is in flight. What
        // gets stored is decided by onSixDigitCodeChange on the state, not by the keyboard type.
        val connectEnabled = state.sixDigitCode.length == 6 && !isLoading.value

        // The handler repeats the enabled check so a click processed before the button recomposes
        // as disabled cannot start a second pairing.
        Button(
            onClick = {
                if (state.sixDigitCode.length != 6 || isLoading.value) return@Button
                errorMessage.value = null
                // Require READ_PHONE_STATE before any server call.
                val phoneGranted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_PHONE_STATE,
                ) == PackageManager.PERMISSION_GRANTED

                if (phoneGranted) {
                    // With the permission already held there is no dialog, and the flow continues
                    // right away.
                    proceedAfterPhonePermission(
                        context, state, onNameSims, scope, isLoading, onSubmitted, errorMessage,
                    )
                } else {
                    // When the permission is missing, the launcher callback continues the same
                    // flow whether the user grants or denies it.
                    phoneStateLauncher.launch(Manifest.permission.READ_PHONE_STATE)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = connectEnabled,
        ) {
            // While pairing runs, a spinner takes the place of the label. The button is also
            // disabled then, through connectEnabled.
            if (isLoading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.height(20.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text(stringResource(R.string.action_connect))
            }
        }

        Spacer(Modifier.height(8.dp))

        // Leaves code entry entirely through the caller's onOpenManual, which does nothing by
        // default.
        TextButton(
            onClick = onOpenManual,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.pair_code_manual_cta))
        }
    }
}

/**
 * Called once the phone-state permission is resolved.
 * Branches on active SIM count: ≥2 → name SIMs scene; else → pair immediately.
 */
private fun proceedAfterPhonePermission(
    context: Context,
    state: OnboardingState,
    onNameSims: () -> Unit,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    onSubmitted: () -> Unit,
    errorMessage: MutableState<String?>,
) {
    // Uses the application context so the selector does not keep the screen's context.
    val sims = MultiSimSelector(context.applicationContext).listActiveSims()
    // For example, two active SIMs store the list and open the naming step, which later pairs with
    // the names it collected. Zero or one SIM pairs here at once with an empty SIM list.
    if (sims.size >= 2) {
        state.onSimsDetected(sims)
        onNameSims()
    } else {
        pairWithoutSimNames(scope, isLoading, context, state, onSubmitted, errorMessage)
    }
}

/**
 * Starts pairing in the given scope and reports the outcome either through onSubmitted or as a
 * message in errorMessage.
 */
internal fun pairWithoutSimNames(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    context: Context,
    state: OnboardingState,
    onSubmitted: () -> Unit,
    errorMessage: MutableState<String?>,
    // The name-SIMs screen pairs through here too, with the names it took.
    sims: List<SimNaming> = emptyList(),
) {
    // Set before the coroutine starts so the button disables and shows the spinner immediately.
    isLoading.value = true
    scope.launch {
        // The scope comes from rememberCoroutineScope, so leaving the composition cancels this
        // call.
        val result = PairingController.performPairing(context, state, sims = sims)
        // Cleared before the result is handled, so every outcome re-enables Connect once
        // performPairing returns.
        isLoading.value = false
        // Rejected codes map as follows: "device_limit_reached" gets its own text, and
        // "sim_slot_taken" and "device_exists" share one. Any other code shows the server message,
        // or, when that is blank, the generic error formatted with the code. Error formats the
        // same generic string with its message.
        when (result) {
            is PairingResult.Success -> onSubmitted()
            is PairingResult.InvalidCode -> errorMessage.value =
                context.getString(R.string.pair_code_invalid)
            is PairingResult.NetworkError -> errorMessage.value =
                context.getString(R.string.pair_code_network_error)
            is PairingResult.Rejected -> errorMessage.value = when (result.code) {
                "device_limit_reached" -> context.getString(R.string.pair_device_limit)
                "sim_slot_taken", "device_exists" -> context.getString(R.string.pair_slot_taken)
                else -> result.message.ifBlank { context.getString(R.string.pair_code_error, result.code) }
            }
            is PairingResult.Error -> errorMessage.value =
                context.getString(R.string.pair_code_error, result.message)
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun PairCodeScreenPreview() {
    TorvaDorTheme {
    }
}
