/*
 * Lists the closed set of pairing outcomes; only Success carries the tokens that PairingController
 * stores.
 */
package app.torvador.gateway.onboarding.data

sealed class PairingResult {
    /**
     * The expiry is stored as now plus expiresInSeconds times 1000, so 3600 adds 3,600,000 ms.
     */
    data class Success(
        val accessToken: String,
        val deviceToken: String,
        val deviceId: String,
        val expiresInSeconds: Long,
    ) : PairingResult()

    data class Rejected(val code: String, val message: String) : PairingResult()
    object InvalidCode : PairingResult()
    object NetworkError : PairingResult()
    data class Error(val message: String) : PairingResult()
}
