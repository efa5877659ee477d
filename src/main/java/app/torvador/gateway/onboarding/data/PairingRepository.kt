package app.torvador.gateway.onboarding.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Drives the handset-side pairing handshake against the v1 backend:
 *
 *   POST /v1/auth/pair/consume
 *   Body:     { "code": "471829", "deviceName": "Pixel 6", "sims": [{ "slot": 0, "name": "Work" }] }
 *   Resp 200: { "accessToken": ..., "deviceToken": ..., "deviceId": ..., "expiresIn": 3600 }
 *
 * Uses `java.net.HttpURLConnection` directly.
 */
class PairingRepository {

    /**
     * Issues POST /v1/auth/pair/consume. Returns a [PairingResult] describing
     * success or the failure mode.
     */
    suspend fun consumePairCode(
        serverUrl: String,
        code: String,
        deviceName: String,
        sims: List<SimNaming> = emptyList(),
    ): PairingResult {
        // First attempt; retry once on transient transport failures.
        val first = consumePairCodeOnce(serverUrl, code, deviceName, sims)
        // Only NetworkError leads to a second request. Success, Rejected, InvalidCode and Error
        // are returned at once. Whatever the second attempt yields is returned as is, so there are
        // at most two requests per call.
        if (first !is PairingResult.NetworkError) return first
        Timber.tag("PairingRepository").w("pair/consume transport failure — retrying once")
        return consumePairCodeOnce(serverUrl, code, deviceName, sims)
    }

    /**
     * Runs on Dispatchers.IO. Each call opens its own connection, which the finally block
     * disconnects.
     */
    private suspend fun consumePairCodeOnce(
        serverUrl: String,
        code: String,
        deviceName: String,
        sims: List<SimNaming> = emptyList(),
    ): PairingResult = withContext(Dispatchers.IO) {
        val endpoint = serverUrl.trimEnd('/') + "/v1/auth/pair/consume"
        // These two statements sit before the try. Anything they throw, such as
        // MalformedURLException for a bad serverUrl, reaches the caller as an exception rather
        // than a PairingResult, and is not retried.
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            doInput = true
            // Connect and read each time out after 10 seconds. A read timeout surfaces as
            // SocketTimeoutException and becomes NetworkError.
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }

        try {
            val body = buildRequestBody(code, deviceName, sims)
            // Writing and closing the output stream sends the body before the status is read.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            when (conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val raw = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val obj = JSONObject(raw)
                    // Accept both `expiresIn` and `expires_in`; a zero, negative or
                    // missing value is treated as invalid.
                    val accessToken = obj.optString("accessToken", "")
                    val deviceToken = obj.optString("deviceToken", "")
                    // Server-assigned device identifier; "" when absent.
                    val deviceId = obj.optString("deviceId", "")
                    // For {"expiresIn":0,"expires_in":3600} this yields 3600. When both keys are
                    // absent or non-positive it yields 0, and the check below returns Error.
                    val expiresIn = obj.optLong("expiresIn", 0L).takeIf { it > 0 }
                        ?: obj.optLong("expires_in", 0L).takeIf { it > 0 }
                        ?: 0L
                    // deviceId is not checked here, so a success may carry an empty deviceId.
                    if (accessToken.isBlank() || deviceToken.isBlank() || expiresIn <= 0) {
                        Timber.tag("PairingRepository").w(
                            "pair/consume 200 but response missing accessToken/deviceToken/expiresIn",
                        )
                        return@withContext PairingResult.Error("server response missing fields")
                    }
                    PairingResult.Success(
                        accessToken = accessToken,
                        deviceToken = deviceToken,
                        deviceId = deviceId,
                        expiresInSeconds = expiresIn,
                    )
                }
                // Statuses 404, 400, 401, 409 and 410 share one path, which reads the server's
                // error body.
                HttpURLConnection.HTTP_NOT_FOUND,
                HttpURLConnection.HTTP_BAD_REQUEST,
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_CONFLICT,
                HttpURLConnection.HTTP_GONE,
                -> {
                    // errorStream can be null, and then errRaw is the empty string.
                    val errRaw = runCatching { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }
                        .getOrNull().orEmpty()
                    // An empty or non-JSON body makes the JSONObject constructor throw, which
                    // runCatching turns into "". A missing "error" key also gives "".
                    val errorType = runCatching { JSONObject(errRaw).optString("error") }
                        .getOrDefault("")
                    Timber.tag("PairingRepository").w(
                        "pair/consume HTTP ${conn.responseCode} error=$errorType body=$errRaw",
                    )
                    // Only these three error values produce Rejected, carrying the server's
                    // "message" text or "". For example, 409 with {"error":"device_exists"} gives
                    // Rejected, while 404 with no body gives InvalidCode.
                    when (errorType) {
                        "device_exists", "sim_slot_taken", "device_limit_reached" -> {
                            val msg = runCatching {
                                JSONObject(errRaw).optString("message")
                            }.getOrDefault("")
                            PairingResult.Rejected(errorType, msg)
                        }
                        else -> PairingResult.InvalidCode
                    }
                }
                else -> {
                    // Any other status, for example 500 or 403, becomes Error("HTTP 500") and is
                    // not retried.
                    val errRaw = runCatching { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }
                        .getOrNull().orEmpty()
                    Timber.tag("PairingRepository").w(
                        "pair/consume returned HTTP ${conn.responseCode}; body=$errRaw",
                    )
                    PairingResult.Error("HTTP ${conn.responseCode}")
                }
            }
        } catch (timeout: java.net.SocketTimeoutException) {
            // SocketTimeoutException and UnknownHostException are IOException subclasses, so their
            // clauses must come first to get their own log line. All three map to NetworkError,
            // the one result consumePairCode retries.
            Timber.tag("PairingRepository").w(timeout, "pair/consume timeout")
            PairingResult.NetworkError
        } catch (dns: java.net.UnknownHostException) {
            Timber.tag("PairingRepository").w(dns, "pair/consume DNS failure")
            PairingResult.NetworkError
        } catch (io: java.io.IOException) {
            Timber.tag("PairingRepository").w(io, "pair/consume IO failure")
            PairingResult.NetworkError
        } catch (t: Exception) {
            // Non-I/O exceptions land here, such as a JSONException from a 200 body that is not
            // valid JSON. They become Error with the exception message, or the class name when the
            // message is null.
            Timber.tag("PairingRepository").w(t, "pair/consume unexpected error: ${t.message}")
            PairingResult.Error(t.message ?: t.javaClass.simpleName)
        } finally {
            // This runs on every exit, including the early return for missing fields.
            conn.disconnect()
        }
    }

    /**
     * These helpers touch no connection and can be called without a PairingRepository instance.
     */
    companion object {
        /** Maximum length of a SIM name sent to the server. */
        const val MAX_SIM_NAME_LENGTH = 64

        /**
         * Serialize the pair/consume body. Pure (no I/O). The `sims` array is
         * omitted entirely when nothing is named.
         */
        fun buildRequestBody(code: String, deviceName: String, sims: List<SimNaming>): String {
            val json = JSONObject()
                .put("code", code)
                .put("deviceName", deviceName)

            // Sanitizing happens before serialization, so an input of only blank names sends no
            // "sims" key at all.
            val cleaned = sanitizeSims(sims)
            if (cleaned.isNotEmpty()) {
                val arr = JSONArray()
                for (s in cleaned) {
                    // Slots are passed through unchanged, and duplicate slots are neither merged
                    // nor removed.
                    arr.put(JSONObject().put("slot", s.slot).put("name", s.name))
                }
                json.put("sims", arr)
            }
            return json.toString()
        }

        /**
         * Client-side sanitizer.
         *  - trims whitespace
         *  - drops blank/empty entries
         *  - caps name length to [MAX_SIM_NAME_LENGTH]
         */
        fun sanitizeSims(sims: List<SimNaming>): List<SimNaming> =
            sims.mapNotNull { sn ->
                val trimmed = sn.name.trim().take(MAX_SIM_NAME_LENGTH)
                // Names are trimmed before the cap is applied. "  " is dropped, and a 70-character
                // name keeps its first 64 characters. Input order is preserved.
                if (trimmed.isEmpty()) null else SimNaming(slot = sn.slot, name = trimmed)
            }
    }
}
