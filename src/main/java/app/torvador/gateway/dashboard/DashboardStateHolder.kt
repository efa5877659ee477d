package app.torvador.gateway.dashboard

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch

@Composable
fun rememberDashboardStateHolder(context: Context): DashboardStateHolder {
    // Rebuilt only when context changes; the holder gets the application context, not the
    // activity.
    val stateHolder = remember(context) { DashboardStateHolder(context.applicationContext) }
    val scope = rememberCoroutineScope()

    // Refresh the dashboard each time the screen is resumed
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Runs in the composition's scope, so a pending refresh is cancelled once the screen
        // leaves composition.
        scope.launch {
            stateHolder.refresh()
        }
    }

    return stateHolder
}
