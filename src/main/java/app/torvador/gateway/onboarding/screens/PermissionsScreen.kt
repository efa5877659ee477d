/*
 * Renders the onboarding permissions step in Compose and tracks which of the gateway's permissions
 * are held. A fixed list of card specs seeds a grant map from live permission checks. From that
 * map the screen derives which runtime permissions are still denied and whether every required one
 * is granted. The system dialog result is merged back into the map, which recomposes the cards and
 * buttons. Continue and Skip write the required flag into the shared onboarding state before
 * calling their callbacks.
 */
package app.torvador.gateway.onboarding.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.ui.SetupStatusCard
import app.torvador.gateway.ui.SetupStepState
import app.torvador.gateway.ui.theme.TorvaDorTheme

/**
 * Screen body for onboarding step 3 (permissions).
 *
 * Shows a status card for every permission the gateway uses. Missing runtime
 * permissions are requested through the system dialog via a
 * RequestMultiplePermissions launcher.
 *
 * The Continue button is enabled once all `required = true` permissions are
 * granted, or when there is nothing left to request. Both Continue and
 * "Skip" record in [OnboardingState] whether the required permissions are granted.
 */
@Composable
fun PermissionsScreen(
    state: OnboardingState,
    onContinue: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used only for the initial checkSelfPermission calls when the grant map is seeded.
    val context = LocalContext.current

    // Resource strings are read during composition so they can serve as remember keys, letting the
    // spec list rebuild when the resolved texts change.
    val receiveSmsTitle = stringResource(R.string.permissions_card_receive_sms_title)
    val foregroundTitle = stringResource(R.string.permissions_card_foreground_title)
    val notificationsTitle = stringResource(R.string.permissions_card_notifications_title)
    val phoneStateTitle = stringResource(R.string.permissions_card_phone_state_title)
    val receiveSmsBody = stringResource(R.string.permissions_body_receive_sms)
    val foregroundBody = stringResource(R.string.permissions_body_foreground)
    val notificationsBody = stringResource(R.string.permissions_body_notifications)
    val phoneStateBody = stringResource(R.string.permissions_body_phone_state)

    // Keys are the eight texts, so perms is rebuilt only when one of them changes, not on every
    // recomposition.
    val perms = remember(
        receiveSmsTitle, foregroundTitle, notificationsTitle, phoneStateTitle,
        receiveSmsBody, foregroundBody, notificationsBody, phoneStateBody,
    ) {
        buildList {
            add(PermissionCardSpec(
                key = "sms",
                title = receiveSmsTitle,
                body = receiveSmsBody,
                runtimePermission = Manifest.permission.RECEIVE_SMS,
            ))
            add(PermissionCardSpec(
                key = "fgs",
                title = foregroundTitle,
                body = foregroundBody,
                runtimePermission = null,
            ))
            // POST_NOTIFICATIONS is added only on API 33 and up. On older devices the list holds
            // three cards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(PermissionCardSpec(
                key = "notifications",
                title = notificationsTitle,
                body = notificationsBody,
                runtimePermission = Manifest.permission.POST_NOTIFICATIONS,
                required = false,
            ))
            add(PermissionCardSpec(
                key = "phone_state",
                title = phoneStateTitle,
                body = phoneStateBody,
                runtimePermission = Manifest.permission.READ_PHONE_STATE,
                required = false,
            ))
        }
    }

    // Local state map: which entries are currently granted.
    var grantedMap by remember {
        // Keyed by spec.key, not by permission name. For example, on API 33 with only RECEIVE_SMS
        // denied it starts as sms=false, fgs=true, notifications=true, phone_state=true.
        mutableStateOf(perms.associate { spec ->
            val granted = spec.runtimePermission?.let {
                // Entries with no runtime permission, such as "fgs", start as granted because there
                // is nothing to ask for.
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            } ?: true
            // Keys are unique across specs, so associate keeps one entry per card.
            spec.key to granted
        })
    }

    // Build the list of permission strings (in order) still denied, for the launcher.
    val autoRequest = perms.mapNotNull { it.runtimePermission }
        .filter { perm -> grantedMap[perms.first { it.runtimePermission == perm }.key] == false }

    // The dialog result maps permission names to grants. It is written into a copy of the map so
    // the state gets a new value and the screen recomposes. For example, result RECEIVE_SMS=true
    // flips sms to true, and that permission drops out of autoRequest.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val merged = grantedMap.toMutableMap()
        result.forEach { (perm, granted) ->
            val key = perms.firstOrNull { it.runtimePermission == perm }?.key ?: return@forEach
            merged[key] = granted
        }
        // Entries missing from the result keep their earlier values.
        grantedMap = merged
    }

    // Only sms and fgs are required, and fgs always starts true. With sms granted and phone_state
    // denied this is true.
    val required = perms.filter { it.required }.all { grantedMap[it.key] == true }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: the back arrow calls onBack and has no content description.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(
                text = stringResource(R.string.onboarding_step3_title),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(text = stringResource(R.string.permissions_intro), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))

        // One card per spec in list order. A key missing from the map shows as not granted.
        perms.forEach { spec ->
            PermissionCard(
                title = spec.title,
                body = spec.body,
                granted = grantedMap[spec.key] == true,
            )
            Spacer(Modifier.height(8.dp))
        }

        Spacer(Modifier.height(16.dp))

        // Shown only while some runtime permission is still denied. All of them are requested in
        // one dialog, in list order.
        if (autoRequest.isNotEmpty()) {
            Button(
                onClick = { launcher.launch(autoRequest.toTypedArray()) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Grant permissions") }
            Spacer(Modifier.height(8.dp))
        }

        // Enabled when required permissions are held or nothing is left to request. If the user
        // denies RECEIVE_SMS, it stays in autoRequest and Continue stays disabled, leaving Skip as
        // the way forward.
        Button(
            onClick = {
                state.granted = required
                onContinue()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = required || autoRequest.isEmpty(),
        ) { Text("Continue") }

        // Always enabled, so the user can move on even with required permissions denied. It still
        // records the actual required flag.
        TextButton(
            onClick = {
                state.granted = required
                onSkip()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Skip for now") }
    }
}

/** One permission the gateway uses; [runtimePermission] is null where there is nothing to ask for. */
private data class PermissionCardSpec(
    val key: String,
    val title: String,
    val body: String,
    val runtimePermission: String?,
    val required: Boolean = true,
)

/**
 * Maps the boolean onto the shared status card: DONE when granted, ACTION_NEEDED otherwise.
 */
@Composable
private fun PermissionCard(title: String, body: String, granted: Boolean) {
    SetupStatusCard(
        title = title,
        body = body,
        state = if (granted) SetupStepState.DONE else SetupStepState.ACTION_NEEDED,
    )
}

/**
 * Preview with a fresh OnboardingState and no-op callbacks. Grant states come from the preview
 * context's permission checks.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun PermissionsScreenPreview() {
    TorvaDorTheme {
        PermissionsScreen(
            state = OnboardingState(),
            onContinue = {},
            onSkip = {},
            onBack = {},
        )
    }
}
