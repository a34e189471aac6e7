/*
 * Runs TransportConfig.send against a local JDK HttpServer whose handler records the unzipped body
 * and the API key header. It answers by path: /ok with a gzipped JSON wait time, /moved with a 307
 * and a Location header, anything else with 503.
 */
package app.bridge

import com.sun.net.httpserver.HttpServer
import common.TransportRequest
import json.LogBatch
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class TransportConfigTest {
    /**
     * Port 0 lets the system choose a free port, which send reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var received: String? = null
    private var apiKey: String? = null

    init {
        server.createContext("/") { ex ->
            received = GZIPInputStream(ex.requestBody).reader().readText()
            apiKey = ex.requestHeaders.getFirst("X-Goog-Api-Key")
            when (ex.requestURI.path) {
                "/ok" -> {
                    ex.responseHeaders.add("Content-Encoding", "gzip")
                    // Length 0 sends a body of unknown length in chunks; -1 below means no body at
                    // all.
                    ex.sendResponseHeaders(200, 0)
                    // The wait is a JSON string, yet 5000 comes back, so numeric strings are
                    // accepted.
                    GZIPOutputStream(ex.responseBody).use { it.write("""{"nextRequestWaitMillis":"5000"}""".toByteArray()) }
                }
                "/moved" -> ex.responseHeaders.add("Location", "http://127.0.0.1/next").also { ex.sendResponseHeaders(307, -1) }
                else -> ex.sendResponseHeaders(503, -1)
            }
            ex.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun send(path: String, key: String? = null, logs: List<Map<String, Any?>> = listOf(mapOf("source" to "log1", "ms" to 5))) =
        TransportConfig().send(TransportRequest(URL("http://127.0.0.1:${server.address.port}$path"), LogBatch(logs), key))

    @Test
    fun postsGzippedJsonWithKeyAndReadsWaitTime() {
        assertEquals(HttpResponse(200, null, 5000), send("/ok", "k1"))
        assertEquals("""{"logRequest":[{"source":"log1","ms":5}]}""", received)
        assertEquals("k1", apiKey)
    }

    @Test
    fun redirectAndOtherStatusesComeBackWithNoWait() {
        assertEquals(HttpResponse(307, URL("http://127.0.0.1/next"), 0), send("/moved"))
        // No key was given, so no X-Goog-Api-Key header is sent.
        assertNull(apiKey)
        assertEquals(HttpResponse(503, null, 0), send("/bad"))
    }

    @Test
    fun encodingFailureIs400AndRefusedConnectionIs500() {
        // NaN has no JSON form, so encoding fails before any request: the answer is 400 and the
        // server sees nothing.
        assertEquals(HttpResponse(400, null, 0), send("/ok", logs = listOf(mapOf("v" to Double.NaN))))
        assertNull(received)
        // Once the server is stopped, the connection is refused, which send reports as status 500
        // instead of throwing.
        server.stop(0)
        assertEquals(HttpResponse(500, null, 0), send("/ok"))
    }
}
