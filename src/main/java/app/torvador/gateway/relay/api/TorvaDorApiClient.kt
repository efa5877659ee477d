/*
 * Wraps the backend's v1 HTTP endpoints. Each public suspend method builds a JSON body or a path,
 * sends it through the private call, and maps the raw response text to a typed value. call does
 * all I/O on Dispatchers.IO and adds the bearer header when a JWT was given. It turns any thrown
 * exception or non-2xx status into a failed Result, so these methods report errors only through
 * their Result. Parsing runs inside mapCatching, so a malformed or incomplete response body also
 * becomes a failed Result.
 */
package app.torvador.gateway.relay.api

import app.torvador.gateway.relay.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls of the v1 backend under [serverUrl] (BuildConfig.API_BASE_URL when none is stored), with
 * the device JWT as bearer token. Every call returns a Result; an HTTP error status is a failure.
 */
class TorvaDorApiClient(serverUrl: String?, private val jwt: String?) {
    private val base = (serverUrl?.takeIf { it.isNotBlank() } ?: BuildConfig.API_BASE_URL).trimEnd('/')

    /**
     * Only success or failure matters here; map { } drops the response body and yields
     * Result<Unit>.
     */
    suspend fun registerPushToken(provider: String, token: String): Result<Unit> =
        call("POST", "/v1/device/push-token", JSONObject().put("provider", provider).put("token", token)).map { }

    /** Exchanges the device token for a new JWT: (accessToken, expiresIn seconds). */
    suspend fun refreshJwt(deviceToken: String): Result<Pair<String, Long>> =
        call("POST", "/v1/auth/refresh", JSONObject().put("deviceToken", deviceToken)).mapCatching {
            // A body without accessToken or expiresIn makes getString/getLong throw, which
            // mapCatching turns into a failed Result.
            val obj = JSONObject(it)
            obj.getString("accessToken") to obj.getLong("expiresIn")
        }

    /**
     * Required keys are read with getString, so one element missing id, direction or phoneNumber
     * fails the whole list. Optional keys use optString/optLong, which give "" or 0 when the key
     * is absent.
     */
    suspend fun messages(): Result<List<MessageSummaryDto>> = call("GET", "/v1/messages").mapCatching { raw ->
        JSONArray(raw).objects().map {
            MessageSummaryDto(
                id = it.getString("id"),
                direction = it.getString("direction"),
                phoneNumber = it.getString("phoneNumber"),
                text = it.optString("text"),
                status = it.optString("status"),
                createdAtMillis = it.optLong("createdAt"),
            )
        }
    }

    suspend fun forwarders(): Result<List<ForwarderDto>> = call("GET", "/v1/forwarders").mapCatching { raw ->
        JSONArray(raw).objects().map {
            ForwarderDto(
                forwarderId = it.getString("forwarderId"),
                type = it.getString("type"),
                destination = it.optString("destination"),
                botToken = it.optString("botToken").ifBlank { null },
                fallbackForwarderId = it.optString("fallbackForwarderId").ifBlank { null },
            )
        }
    }

    suspend fun dispatch(forwarderId: String, phoneNumber: String, text: String, botToken: String?): Result<Unit> {
        val body = JSONObject().put("phoneNumber", phoneNumber).put("text", text)
        // When there is no token the key is left out of the body rather than sent as null.
        if (botToken != null) body.put("botToken", botToken)
        return call("POST", "/v1/forwarders/$forwarderId/dispatch", body).map { }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private suspend fun call(method: String, path: String, body: JSONObject? = null): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = URL(base + path).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = method
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 10_000
                    conn.setRequestProperty("Accept", "application/json")
                    if (jwt != null) conn.setRequestProperty("Authorization", "Bearer $jwt")
                    if (body != null) {
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                    val code = conn.responseCode
                    // Throwing here lets runCatching turn an HTTP error, for example a 401, into a
                    // failed Result whose message names the status, method and path.
                    if (code !in 200..299) throw IOException("HTTP $code on $method $path")
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } finally {
                    // disconnect runs on success and on failure alike, so the connection is
                    // released even when the status check throws.
                    conn.disconnect()
                }
            }
        }
}
