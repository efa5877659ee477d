/*
 * Tests PairingRepository.consumePairCode against an in-process HttpServer whose single context
 * pops one scripted answer per request and counts requests. The counter is shared across calls
 * within a test, so each assertion on it is cumulative.
 */
package app.torvador.gateway.onboarding.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** pair/consume's branches against a local HTTP server that answers each request from a script. */
class PairingRepositoryTest {
    /** One answer per request: a status and body, or null to close the connection unanswered. */
    private val answers = ArrayDeque<Pair<Int, String>?>()
    /**
     * Total over all consume calls in one test.
     */
    private var requests = 0
    /**
     * Port 0 lets the system pick a free port, read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/auth/pair/consume") { exchange ->
            requests++
            exchange.requestBody.readBytes()
            // A null answer closes the exchange without sending headers, so the client sees a
            // broken connection.
            answers.removeFirst()?.let { (status, body) ->
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.write(body.toByteArray())
            }
            exchange.close()
        }
        start()
    }

    @After fun stop() = server.stop(0)

    private fun consume(vararg script: Pair<Int, String>?): PairingResult {
        answers.addAll(script)
        // The trailing slash of the URL is part of what the repository receives.
        return runBlocking { PairingRepository().consumePairCode("http://127.0.0.1:${server.address.port}/", "123456", "Pixel") }
    }

    @Test fun onlyATransportFailureIsRetriedAndOnlyOnce() {
        // HttpURLConnection itself sends a POST again when the connection closes before the
        // answer, so each attempt of the app is two requests here.
        assertEquals(PairingResult.NetworkError, consume(null, null, null, null))
        // Two app attempts of two requests each.
        assertEquals(4, requests)
        val ok = """{"accessToken":"jwt","deviceToken":"dt","deviceId":"d1","expiresIn":60}"""
        // Requests 5 and 6 are the failed first attempt; the retry succeeds on request 7.
        assertEquals(PairingResult.Success("jwt", "dt", "d1", 60), consume(null, null, 200 to ok))
        assertEquals(7, requests)

        // A 503 is not retried, so it costs one request: number 8.
        assertEquals(PairingResult.Error("HTTP 503"), consume(503 to "busy"))
        // An unparseable 200 body is an error as well, request 9.
        assertTrue(consume(200 to "<html>") is PairingResult.Error)
        assertEquals(9, requests)
    }

    @Test fun aSuccessNeedsBothTokensAndAPositiveExpiry() {
        // expiresIn of 0 gives way to expires_in 3600, and a missing deviceId becomes an empty
        // string.
        assertEquals(
            PairingResult.Success("jwt", "dt", "", 3600),
            consume(200 to """{"accessToken":"jwt","deviceToken":"dt","expiresIn":0,"expires_in":3600}"""),
        )
        val missing = PairingResult.Error("server response missing fields")
        // A missing expiry and, below, a missing deviceToken both fail with the same error.
        assertEquals(missing, consume(200 to """{"accessToken":"jwt","deviceToken":"dt"}"""))
        assertEquals(missing, consume(200 to """{"accessToken":"jwt","expiresIn":60}"""))
    }

    @Test fun onlyTheKnownErrorTypesAreRejectionsTheRestAreAnInvalidCode() {
        assertEquals(
            PairingResult.Rejected("device_limit_reached", "Plan allows 1 device"),
            consume(409 to """{"error":"device_limit_reached","message":"Plan allows 1 device"}"""),
        )
        // A missing message gives an empty string.
        assertEquals(PairingResult.Rejected("sim_slot_taken", ""), consume(409 to """{"error":"sim_slot_taken"}"""))
        // An unknown error type at 404 and a non-JSON 400 both read as an invalid code.
        assertEquals(PairingResult.InvalidCode, consume(404 to """{"error":"code_expired"}"""))
        assertEquals(PairingResult.InvalidCode, consume(400 to "not json"))
    }
}
