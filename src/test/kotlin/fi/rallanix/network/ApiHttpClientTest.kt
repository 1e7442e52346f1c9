/*
 * Tests ApiHttpClient against a loopback stub server over a real CIO client. The first test sends
 * each raw request with null headers and expects the backend's error status and body to come back
 * unchanged. The second points the client at a port with no listener and expects an IOException.
 */
package fi.rallanix.network

import app.net.runPatchAssetAccount
import app.net.runPostExecuteTrade
import app.net.runPostLinkAccount
import app.net.runPostOauthToken
import app.net.runPostTrade
import app.net.runPostTradeQuotes
import fi.rallanix.generated.http.client.ApiConfiguration
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.startStubBackend
import java.io.IOException
import java.net.ServerSocket

class ApiHttpClientTest {
    @Test
    fun `raw requests reach the backend and bring back its answer`() = runBlocking {
        // No port is given, so the stub binds a free port, and the client URL reads it back from
        // server.address.port.
        val server = startStubBackend()
        try {
            val transport = ApiHttpClient(HttpClient(CIO), ApiConfiguration("http://127.0.0.1:${server.address.port}"))
            // Null headers are left out, so the backend sees no app credentials and no privacy token.
            val nullCalls = listOf<suspend ApiHttpClient.() -> RawHttpResponse>(
                { runPostOauthToken() }, { runPostLinkAccount() }, { runPostTradeQuotes() },
                { runPostTrade() }, { runPostExecuteTrade() }, { runPatchAssetAccount() },
            )
            for (call in nullCalls) {
                val response = transport.call()
                // With nothing signed in, sign-in rejects the missing app key and secret, and
                // every other route finds no user for a null privacy token, so all six calls get
                // 401.
                assertEquals(401, response.statusCode)
                assertTrue("message" in response.body)
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `a refused connection throws IOException`() {
        // The socket is opened on a free port and closed at once, so nothing listens there when
        // the client connects.
        val port = ServerSocket(0).use { it.localPort }
        val transport = ApiHttpClient(HttpClient(CIO), ApiConfiguration("http://127.0.0.1:$port"))
        assertThrows<IOException> { runBlocking { transport.postTrade(null, null, "token", "{}") } }
    }
}
