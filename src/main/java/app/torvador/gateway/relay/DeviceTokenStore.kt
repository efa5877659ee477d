/*
 * Persists the device's pairing credentials, the gateway switch and bookkeeping timestamps in one
 * private SharedPreferences file. Each getter reads the file directly, and each setter writes its
 * key with core-ktx edit, which applies the change asynchronously. JwtRefresher, RelayClient and
 * the wake-up receiver all work through this file; the receiver builds its own instance, which
 * still opens the same file by name.
 */
package app.torvador.gateway.relay

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The device's pairing credentials and gateway bookkeeping, kept in SharedPreferences. */
@Singleton
class DeviceTokenStore @Inject constructor(@param:ApplicationContext context: Context) {
    /**
     * applicationContext keeps the store from holding on to an activity or service context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString(KEY_TOKEN, null)
    /**
     * Passing null removes the key, so token() reads null afterwards, which callers treat as not
     * paired.
     */
    fun setToken(token: String?) = prefs.edit { putString(KEY_TOKEN, token) }

    fun authJwt(): String? = prefs.getString(KEY_JWT, null)
    /**
     * Returns 0 when no JWT was ever stored, and JwtRefresher treats 0 as already expired.
     */
    fun authJwtExpiresAt(): Long = prefs.getLong(KEY_JWT_EXPIRES, 0L)
    fun setAuthJwt(jwt: String, expiresAtMillis: Long) =
        prefs.edit { putString(KEY_JWT, jwt).putLong(KEY_JWT_EXPIRES, expiresAtMillis) }

    fun deviceId(): String? = prefs.getString(KEY_DEVICE_ID, null)
    fun setDeviceId(id: String) = prefs.edit { putString(KEY_DEVICE_ID, id) }

    /** The server this device is paired with, or null before one is stored. */
    fun serverUrl(): String? = prefs.getString(KEY_SERVER_URL, null)
    fun setServerUrl(url: String) = prefs.edit { putString(KEY_SERVER_URL, url) }

    fun syncedPushToken(): String? = prefs.getString(KEY_SYNCED_PUSH, null)
    fun setSyncedPushToken(token: String) = prefs.edit { putString(KEY_SYNCED_PUSH, token) }

    /**
     * Defaults to true, so a device whose switch was never touched counts as enabled.
     */
    fun gatewayEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, true)
    fun setGatewayEnabled(enabled: Boolean) = prefs.edit { putBoolean(KEY_ENABLED, enabled) }

    fun lastMessageAt(): Long = prefs.getLong(KEY_LAST_MESSAGE, 0L)
    fun setLastMessageAt(millis: Long) = prefs.edit { putLong(KEY_LAST_MESSAGE, millis) }

    fun setLastSelfCheckAt(millis: Long) = prefs.edit { putLong(KEY_LAST_SELF_CHECK, millis) }

    private companion object {
        const val PREFS = "device_token_store"
        const val KEY_TOKEN = "device_token"
        const val KEY_JWT = "auth_jwt"
        const val KEY_JWT_EXPIRES = "auth_jwt_expires_at"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_SYNCED_PUSH = "synced_push_token"
        const val KEY_ENABLED = "gateway_enabled"
        const val KEY_LAST_MESSAGE = "last_message_at"
        const val KEY_LAST_SELF_CHECK = "last_self_check_at"
    }
}
