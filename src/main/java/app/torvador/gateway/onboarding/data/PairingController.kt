package app.torvador.gateway.onboarding.data

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.RelayForegroundService

/**
 * Wires [PairingRepository] outcomes into the on-device state. On Success
 * we persist the device-scoped JWT (`accessToken`) with its expiry first,
 * then record the `deviceToken`, the device id and the server URL, then
 * pass the device token to [OnboardingState.onDeviceTokenChange], and
 * finally start the RelayForegroundService.
 */
object PairingController {
    suspend fun performPairing(
        context: Context,
        state: OnboardingState,
        sims: List<SimNaming>,
        repo: PairingRepository = PairingRepository(),
    ): PairingResult {
        // A blank model in state falls back to Build.MODEL, and to a fixed label if that is null.
        val deviceModel = state.deviceModel.ifBlank {
            Build.MODEL ?: "TorvaDor Android"
        }

        val result = repo.consumePairCode(
            serverUrl = state.serverUrl,
            code = state.sixDigitCode,
            deviceName = deviceModel,
            sims = sims,
        )

        if (result is PairingResult.Success) {
            // With an expiresInSeconds of 3600, the stored expiry is now plus 3,600,000 ms.
            val appCtx = context.applicationContext
            val tokenStore = DeviceTokenStore(appCtx)
            // Persist the JWT first, with its expiry computed from the
            // server-provided `expiresInSeconds`; the opaque deviceToken
            // is stored after it.
            tokenStore.setAuthJwt(
                jwt = result.accessToken,
                expiresAtMillis = System.currentTimeMillis() + result.expiresInSeconds * 1000L,
            )
            tokenStore.setToken(result.deviceToken)
            // Blank device ids and server URLs are skipped, so any value stored earlier is kept.
            if (result.deviceId.isNotBlank()) {
                tokenStore.setDeviceId(result.deviceId)
            }
            if (state.serverUrl.isNotBlank()) {
                tokenStore.setServerUrl(state.serverUrl)
            }
            // Hand the device token to OnboardingState.
            state.onDeviceTokenChange(result.deviceToken)
            // The relay service starts last, after every store write and the state update.
            ContextCompat.startForegroundService(
                appCtx,
                Intent(appCtx, RelayForegroundService::class.java),
            )
        }

        // Non-success outcomes are returned as they are, without touching the token store.
        return result
    }
}
