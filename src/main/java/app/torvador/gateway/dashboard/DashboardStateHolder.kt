/*
 * Builds and keeps the dashboard's Compose state, which holds the server URL and a load error, and
 * refreshes it from a coroutine on every resume. The URL falls back to the build's default base
 * URL whenever the token store returns null. A refresh re-reads that URL, then has the messages
 * holder load and turns any throwable it returns into display text.
 */
package app.torvador.gateway.dashboard

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.torvador.gateway.messages.MessagesStateHolder
import app.torvador.gateway.relay.BuildConfig
import app.torvador.gateway.relay.DeviceTokenStore
import kotlinx.coroutines.launch

@Composable
fun rememberDashboardStateHolder(context: Context): DashboardStateHolder {
    // Keyed on context so a new context builds a new holder; only the application context is kept.
    val stateHolder = remember(context) { DashboardStateHolder(context.applicationContext) }
    val scope = rememberCoroutineScope()

    // Refresh the dashboard each time the screen is resumed
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The resume callback cannot suspend, so refresh runs in the composition's scope.
        scope.launch {
            stateHolder.refresh()
        }
    }

    return stateHolder
}

/** What the dashboard shows: the paired server and the device's messages. */
class DashboardStateHolder(context: Context) {
    private val store = DeviceTokenStore(context)

    val messages = MessagesStateHolder(context)

    var serverUrl by mutableStateOf(store.serverUrl() ?: BuildConfig.API_BASE_URL)
        private set
    var loadError by mutableStateOf<String?>(null)
        private set

    suspend fun refresh() {
        serverUrl = store.serverUrl() ?: BuildConfig.API_BASE_URL
        // A null result clears the error; a throwable with a null message shows its class name,
        // such as IOException.
        loadError = messages.load()?.let { it.message ?: it.javaClass.simpleName }
    }
}
