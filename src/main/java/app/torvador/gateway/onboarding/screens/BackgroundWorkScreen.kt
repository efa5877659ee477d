/*
 * Onboarding screen that reports whether the app may keep working in the background and sends the
 * user to the matching system settings pages. A PowerRestrictionDetector is kept per Context, and
 * an ON_RESUME effect bumps a counter that keys every status read: power advice, the autostart
 * visit mark, notification listener access and exact alarms. Returning from a settings page
 * therefore re-queries all of them. Each card turns its reading into a SetupStepState and shows a
 * button that launches a settings intent, with launch failures swallowed by runCatching.
 * Continuing is never gated on any card.
 */
package app.torvador.gateway.onboarding.screens

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.torvador.gateway.R
import app.torvador.gateway.health.PowerAdvice
import app.torvador.gateway.health.PowerRestrictionDetector
import app.torvador.gateway.health.Vendor
import app.torvador.gateway.ui.SetupStatusCard
import app.torvador.gateway.ui.SetupStepState

/**
 * Background-work permissions. Shows status cards for battery
 * restrictions, autostart (non-generic vendors only), notification
 * access and exact alarms.
 */
@Composable
fun BackgroundWorkScreen(
    onContinue: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Keyed on ctx, so a new detector is built only when the composition's Context changes, not on
    // every recomposition.
    val detector = remember(ctx) { PowerRestrictionDetector(ctx) }
    // Re-read on resume so the page reflects state changes after a
    // settings-trip, not just first composition.
    var refreshTick by remember { mutableIntStateOf(0) }
    // Each resume, including coming back from any settings page opened below, bumps the counter.
    // Every remember(refreshTick) in this screen is keyed on it, so a change from 0 to 1 reruns
    // all four status checks.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        refreshTick++
    }
    // Cached until the next resume, so recompositions such as scrolling do not call
    // currentAdvice() again.
    val advice = remember(refreshTick) { detector.currentAdvice() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.common_back))
            }
            Text(
                stringResource(R.string.background_work_title),
                style = MaterialTheme.typography.titleLarge,
            )
        }

        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.background_work_intro),
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(16.dp))

        // Battery / power-saving card. Advisory — never blocks
        // onContinue. The vendor-specific instructions only show when
        // there's something to act on.
        SetupStatusCard(
            title = stringResource(R.string.background_work_card_battery_title),
            body = stringResource(
                if (advice.shouldWarn) R.string.background_work_state_restricted
                else R.string.background_work_state_allowed
            ),
            state = if (advice.shouldWarn) SetupStepState.ACTION_NEEDED else SetupStepState.DONE,
        ) {
            // With no warning the card shows DONE and has no body content, so neither instructions
            // nor a settings button appear.
            if (advice.shouldWarn) {
                Column(Modifier.fillMaxWidth()) {
                    // The text is picked per vendor by vendorInstructions. Oppo and Realme devices
                    // share one string.
                    Text(
                        stringResource(vendorInstructions(advice.vendor)),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The lambda captures the advice from this composition. openVendorSettings
                    // checks shouldWarn again before acting.
                    OutlinedButton(
                        onClick = { openVendorSettings(detector, advice) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.background_work_btn_open_settings))
                    }
                }
            }
        }

        // Autostart card — shown for every vendor except GENERIC.
        // Whether the settings page was visited is the only state
        // available here.
        if (advice.vendor != Vendor.GENERIC) {
            Spacer(Modifier.height(12.dp))
            // The remember sits inside the vendor branch, so it is only created and read for
            // non-GENERIC vendors. It is still refreshed per resume through refreshTick.
            val visited = remember(refreshTick) { detector.wasAutostartVisited() }
            // UNKNOWN rather than ACTION_NEEDED, because a visit to the settings page is the only
            // signal; the real autostart setting is not read.
            SetupStatusCard(
                title = stringResource(R.string.background_work_card_autostart_title),
                body = stringResource(
                    if (visited) R.string.background_work_autostart_marked
                    else R.string.background_work_autostart_note
                ),
                state = if (visited) SetupStepState.DONE else SetupStepState.UNKNOWN,
            ) {
                // Unlike the other cards, this button stays visible after the page was visited, so
                // the user can go back to it.
                OutlinedButton(
                    onClick = { openAutostartSettings(detector, advice) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.background_work_btn_open_settings))
                }
            }
        }

        // Notification-access card. The button only shows while
        // access is not granted.
        Spacer(Modifier.height(12.dp))
        // Re-read per resume, so granting listener access in system settings flips this card to
        // DONE on return.
        val notificationAccessGranted = remember(refreshTick) {
            isNotificationAccessGranted(ctx)
        }
        SetupStatusCard(
            title = stringResource(R.string.background_work_card_notif_access_title),
            body = stringResource(
                if (notificationAccessGranted) R.string.background_work_notif_access_granted
                else R.string.background_work_notif_access_body
            ),
            state = if (notificationAccessGranted) SetupStepState.DONE else SetupStepState.ACTION_NEEDED,
        ) {
            // Once access is granted the card keeps only its text, and the button disappears.
            if (!notificationAccessGranted) {
                OutlinedButton(
                    onClick = { requestNotificationAccess(ctx) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.notification_access_btn_open))
                }
            }
        }

        // Exact-alarm card. The button only shows while exact alarms
        // are not allowed.
        Spacer(Modifier.height(12.dp))
        // Below Android 12 this is always true, so the card shows DONE and never offers a button
        // there.
        val exactAlarmAllowed = remember(refreshTick) {
            canScheduleExactAlarms(ctx)
        }
        SetupStatusCard(
            title = stringResource(R.string.background_work_card_alarm_title),
            body = stringResource(
                if (exactAlarmAllowed) R.string.background_work_alarm_granted
                else R.string.background_work_alarm_body
            ),
            state = if (exactAlarmAllowed) SetupStepState.DONE else SetupStepState.ACTION_NEEDED,
        ) {
            // Only reachable when the check returns false, which happens only on Android 12 and
            // later.
            if (!exactAlarmAllowed) {
                OutlinedButton(
                    onClick = { openExactAlarmSettings(ctx) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.exact_alarm_btn_open))
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.background_work_charger_tip),
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(16.dp))
        // Always enabled: none of the cards above block progress.
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.common_continue))
        }

        // A second control calling the same onContinue, shown only while the battery card warns.
        if (advice.shouldWarn) {
            TextButton(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.background_work_btn_continue_anyway))
            }
        }
    }
}

/**
 * Whether this app is among the enabled notification listener
 * packages, as reported by
 * [NotificationManagerCompat.getEnabledListenerPackages].
 */
private fun isNotificationAccessGranted(ctx: Context): Boolean {
    // The set holds the package names of enabled notification listeners. Membership of this app's
    // own package name is the whole test.
    val enabled = NotificationManagerCompat.getEnabledListenerPackages(ctx)
    return ctx.packageName in enabled
}

/**
 * Whether the app is allowed to schedule exact alarms. Always true
 * before Android 12 (S); on S+ asks `AlarmManager.canScheduleExactAlarms()`.
 */
private fun canScheduleExactAlarms(ctx: Context): Boolean {
    // Exact alarms have no separate permission check before S, so access is treated as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return am.canScheduleExactAlarms()
}

private fun openExactAlarmSettings(ctx: Context) {
    // The settings action only exists from Android 12 onward. On older releases this returns
    // without doing anything, matching canScheduleExactAlarms reporting true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
        // The package URI points the settings screen at this app's own entry.
        data = Uri.parse("package:${ctx.packageName}")
        // Starting an activity from a Context that is not an Activity requires NEW_TASK. Setting
        // it here lets any Context launch the page.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // If the targeted launch throws, for example because no activity handles the URI, the plain
    // action is tried next. A second failure is silently dropped.
    runCatching {
        ctx.startActivity(intent)
    }.onFailure {
        // Fall back to the same action without the package URI.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

/**
 * There is no else branch, so this when compiles only while it covers every Vendor value. A new
 * vendor must get a string here.
 */
private fun vendorInstructions(vendor: Vendor): Int = when (vendor) {
    Vendor.XIAOMI -> R.string.background_work_steps_xiaomi
    Vendor.SAMSUNG -> R.string.background_work_steps_samsung
    Vendor.HUAWEI -> R.string.background_work_steps_huawei
    Vendor.OPPO, Vendor.REALME -> R.string.background_work_steps_oppo
    Vendor.GENERIC -> R.string.background_work_steps_generic
}

/**
 * Does nothing unless the advice says to warn. The button that calls this is only shown in that
 * case.
 */
private fun openVendorSettings(detector: PowerRestrictionDetector, advice: PowerAdvice) {
    if (advice.shouldWarn) detector.openBatterySettings()
}

private fun openAutostartSettings(detector: PowerRestrictionDetector, advice: PowerAdvice) {
    // The vendor from the current advice selects which autostart page the detector opens.
    detector.openAutostartSettings(advice.vendor)
}

private fun requestNotificationAccess(ctx: Context) {
    // A failed launch is ignored, and unlike the exact-alarm helper there is no fallback intent.
    runCatching {
        ctx.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
