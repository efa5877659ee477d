/*
 * Keeps the onboarding screens' entries as Compose state with private setters, so changes go
 * through the on...Change methods. Values that must outlive onboarding are also written to the
 * store at once, while the model name, pairing code, detected SIMs and granted flag stay in
 * memory.
 */
package app.torvador.gateway.onboarding

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.torvador.gateway.relay.BuildConfig
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.sms.ActiveSim

/**
 * What the onboarding screens enter and show. With a context, the server URL, device token and
 * gateway switch are read from and written to [DeviceTokenStore]; without one (previews) they
 * live only here.
 */
class OnboardingState(context: Context? = null) {
    private val store = context?.let { DeviceTokenStore(it) }

    /**
     * Without a stored URL, or without a store at all, the build's default base URL is used.
     */
    var serverUrl by mutableStateOf(store?.serverUrl() ?: BuildConfig.API_BASE_URL)
        private set
    var deviceModel by mutableStateOf(Build.MODEL.orEmpty())
        private set
    var sixDigitCode by mutableStateOf("")
        private set
    var deviceToken by mutableStateOf(store?.token())
        private set
    /**
     * The gateway counts as on when nothing is stored.
     */
    var gatewayEnabled by mutableStateOf(store?.gatewayEnabled() ?: true)
        private set
    var detectedSims by mutableStateOf(emptyList<ActiveSim>())
        private set

    /** Whether the required permissions were granted when the permissions step was left. */
    var granted by mutableStateOf(false)

    fun onServerUrlChange(url: String) {
        serverUrl = url
        // Written on every change, so the store always holds the field's latest text, partial
        // input included.
        store?.setServerUrl(url)
    }

    fun onDeviceTokenChange(token: String) {
        deviceToken = token
        store?.setToken(token)
    }

    fun onDeviceModelChange(model: String) {
        deviceModel = model
    }

    /** Keeps digits only, six at most. */
    fun onSixDigitCodeChange(code: String) {
        // For example, pasting "12-34 567" leaves "123456".
        sixDigitCode = code.filter { it.isDigit() }.take(6)
    }

    fun onGatewayEnabledChange(enabled: Boolean) {
        gatewayEnabled = enabled
        store?.setGatewayEnabled(enabled)
    }

    fun onSimsDetected(sims: List<ActiveSim>) {
        detectedSims = sims
    }
}
