// Stand-in for the TorvaDor backend server, which cannot be had here. It does the server's work
// for the calls the app makes, in memory: issues a 6-digit pair code (and prints it), lets a code
// pair one device, issues device tokens and JWTs with an expiry, checks the bearer JWT, refreshes
// it, keeps push tokens, lists the forwarders given at its start and a message log, records every
// forwarder dispatch, and accepts the relay WebSocket. It listens on 127.0.0.1 only.
package standin.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.put

class BackendStandIn(
    /** The forwarders every paired device has, as `GET /v1/forwarders` lists them. */
    private val forwarders: List<JsonObject> = emptyList(),
    private val tokenTtlSeconds: Long = 3600,
    private val maxDevices: Int = 10,
) {
    data class Device(val id: String, val name: String, val deviceToken: String, val sims: JsonArray?)
    data class Dispatch(val deviceId: String, val forwarderId: String, val body: JsonObject)

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val jwts = ConcurrentHashMap<String, Pair<String, Long>>() // jwt -> (deviceId, expiry)
    val devices = CopyOnWriteArrayList<Device>()
    val pushTokens = ConcurrentHashMap<String, JsonObject>()
    val messages = CopyOnWriteArrayList<JsonObject>()
    val dispatches = CopyOnWriteArrayList<Dispatch>()
    val relaySessions = CopyOnWriteArrayList<DefaultWebSocketServerSession>()
    private lateinit var server: EmbeddedServer<*, *>
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port/"

    fun issuePairCode(): String = "%06d".format(random.nextInt(1_000_000)).also {
        codes += it
        println("Pair code: $it")
    }

    fun start(port: Int = 0): BackendStandIn {
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                post("/v1/auth/pair/consume") {
                    val body = call.json()
                    val code = body["code"]?.jsonPrimitive?.content
                    when {
                        code == null || !codes.remove(code) ->
                            call.reply(HttpStatusCode.BadRequest, error("invalid_code", "Unknown or used code"))
                        devices.size >= maxDevices ->
                            call.reply(HttpStatusCode.Conflict, error("device_limit_reached", "No room for another device"))
                        else -> {
                            val device = Device(
                                UUID.randomUUID().toString(), body["deviceName"]?.jsonPrimitive?.content.orEmpty(),
                                UUID.randomUUID().toString(), body["sims"] as? JsonArray,
                            )
                            devices += device
                            call.reply(HttpStatusCode.OK, buildJsonObject {
                                put("accessToken", newJwt(device.id))
                                put("deviceToken", device.deviceToken)
                                put("deviceId", device.id)
                                put("expiresIn", tokenTtlSeconds)
                            })
                        }
                    }
                }
                post("/v1/auth/refresh") {
                    val token = call.json()["deviceToken"]?.jsonPrimitive?.content
                    val device = devices.firstOrNull { it.deviceToken == token }
                        ?: return@post call.reply(HttpStatusCode.Unauthorized, error("unknown_device", ""))
                    call.reply(HttpStatusCode.OK, buildJsonObject {
                        put("accessToken", newJwt(device.id))
                        put("expiresIn", tokenTtlSeconds)
                    })
                }
                post("/v1/device/push-token") {
                    val deviceId = call.deviceId() ?: return@post call.unauthorized()
                    pushTokens[deviceId] = call.json()
                    call.reply(HttpStatusCode.OK, JsonObject(emptyMap()))
                }
                get("/v1/messages") {
                    call.deviceId() ?: return@get call.unauthorized()
                    call.reply(HttpStatusCode.OK, JsonArray(messages))
                }
                get("/v1/forwarders") {
                    call.deviceId() ?: return@get call.unauthorized()
                    call.reply(HttpStatusCode.OK, JsonArray(forwarders))
                }
                post("/v1/forwarders/{id}/dispatch") {
                    val deviceId = call.deviceId() ?: return@post call.unauthorized()
                    val id = call.parameters["id"]
                    if (forwarders.none { it["forwarderId"]?.jsonPrimitive?.content == id }) {
                        return@post call.reply(HttpStatusCode.NotFound, error("unknown_forwarder", ""))
                    }
                    dispatches += Dispatch(deviceId, id!!, call.json())
                    call.reply(HttpStatusCode.OK, JsonObject(emptyMap()))
                }
                webSocket("/v1/relay") {
                    if (call.deviceId() == null) return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
                    relaySessions += this
                    try {
                        for (frame in incoming) Unit
                    } finally {
                        relaySessions -= this
                    }
                }
            }
        }.start(wait = false)
        this.port = runBlocking { server.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() = server.stop(100, 1000)

    /**
     * The token is a random UUID looked up in jwts, not a JWT with a header, claims and a
     * signature, so nothing can be read out of it.
     */
    private fun newJwt(deviceId: String): String =
        UUID.randomUUID().toString().also { jwts[it] = deviceId to System.currentTimeMillis() + tokenTtlSeconds * 1000 }

    private fun error(type: String, message: String) = buildJsonObject {
        put("error", type)
        put("message", message)
    }

    /** The device whose unexpired JWT the request bears, or null. */
    private fun ApplicationCall.deviceId(): String? {
        val jwt = request.headers["Authorization"]?.removePrefix("Bearer ") ?: return null
        val (deviceId, expiry) = jwts[jwt] ?: return null
        return deviceId.takeIf { expiry > System.currentTimeMillis() }
    }

    private suspend fun ApplicationCall.json(): JsonObject =
        runCatching { Json.parseToJsonElement(receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    private suspend fun ApplicationCall.reply(status: HttpStatusCode, body: Any) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private suspend fun ApplicationCall.unauthorized() = reply(HttpStatusCode.Unauthorized, error("unauthorized", ""))

    companion object {
        /** Forwarder JSON as `GET /v1/forwarders` lists it. */
        fun forwarder(id: String, type: String, destination: String, botToken: String? = null, fallbackId: String? = null) =
            JsonObject(
                listOfNotNull(
                    "forwarderId" to JsonPrimitive(id), "type" to JsonPrimitive(type), "destination" to JsonPrimitive(destination),
                    botToken?.let { "botToken" to JsonPrimitive(it) }, fallbackId?.let { "fallbackForwarderId" to JsonPrimitive(it) },
                ).toMap(),
            )

        /** `[--port N] [--forwarder id,type,destination[,botToken]]...`: starts and prints a pair code. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8080
            val forwarders = args.indices.filter { args[it] == "--forwarder" }.map { i ->
                val f = args[i + 1].split(",")
                forwarder(f[0], f[1], f[2], f.getOrNull(3))
            }
            val standIn = BackendStandIn(forwarders).start(port)
            println("Backend stand-in on ${standIn.url}")
            standIn.issuePairCode()
            Thread.currentThread().join()
        }
    }
}
