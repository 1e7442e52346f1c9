/*
 * Exercises the generated LinkedAccountsAssetAccountsClient against a stub backend, using
 * Candle.Client only to sign in and link two accounts. Checks listing by kind and by linked
 * account, fetching one account, patching it, a 404 returned as NetworkError.Http with the body
 * kept, and a refused connection returned as NetworkError.Network.
 */
package fi.rallanix.generated.http.client

import fi.rallanix.Candle
import fi.rallanix.generated.http.models.AssetAccountPatch
import fi.rallanix.generated.http.models.TransportAccount
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.startStubBackend
import java.net.ServerSocket
import java.util.UUID

class LinkedAccountsAssetAccountsClientTest {
    @Test
    fun `lists, gets and patches asset accounts and maps failures`() = runBlocking {
        val server = startStubBackend()
        val configuration = ApiConfiguration("http://127.0.0.1:${server.address.port}")
        val candle = Candle.Client(configuration)
        // Content negotiation uses the Candle client's Json, so AssetAccount subtypes and
        // contextual fields decode the same way as in Candle.Client.
        val client = LinkedAccountsAssetAccountsClient(HttpClient(CIO) { install(ContentNegotiation) { json(candle.json) } })
        try {
            candle.signIn("key", "secret", "user-1").getOrThrow()
            val token = candle.requirePrivacyToken()
            // Two links give two accounts; each linked account ID is read from its link response.
            val linkedIds = List(2) {
                val linked = candle.transport.postLinkAccount(null, null, token, """{"service": "sandbox"}""").body
                candle.json.parseToJsonElement(linked).jsonObject.getValue("linkedAccountID").jsonPrimitive.content
            }

            // Filtering by kind alone must return the accounts of both links.
            val all = client.getLinkedAccountsAssetAccounts(null, "transport", null, token, null, configuration)
            assertEquals(2, ((all as NetworkResult.Success).value.assetAccounts).size)
            // Filtering by the second linked account ID must return exactly its one account.
            val one = client.getLinkedAccountsAssetAccounts(linkedIds[1], null, null, token, null, configuration)
            val account = (one as NetworkResult.Success).value.assetAccounts.single() as TransportAccount
            assertEquals(linkedIds[1], account.linkedAccountID.toString())

            val fetched = client.getLinkedAccountAssetAccount(
                account.linkedAccountID, "transport", account.serviceAccountID, null, token, null, configuration,
            )
            assertEquals(NetworkResult.Success(account), fetched)
            val patched = client.patchLinkedAccountAssetAccount(
                AssetAccountPatch("fiat-1"), account.linkedAccountID, "transport", account.serviceAccountID, null, token, null,
                apiConfiguration = configuration.copy(headers = mapOf("Content-Type" to "application/json")),
            )
            // The patched account must equal the fetched one with only the default fiat account
            // changed.
            assertEquals(NetworkResult.Success(account.copy(defaultFiatAccountServiceAccountID = "fiat-1")), patched)

            // A random linked account ID gives 404, returned as a Failure carrying the status and
            // raw body.
            val missing = client.getLinkedAccountAssetAccount(UUID.randomUUID(), "transport", "none", null, token, null, configuration)
            val error = (missing as NetworkResult.Failure).error as NetworkError.Http
            assertEquals(404, error.statusCode)
            assertTrue(error.body!!.contains("Asset account not found"))
        } finally {
            // The server is stopped even when an assertion above fails.
            server.stop(0)
        }

        // ServerSocket(0) takes a free port and releases it, so nothing listens there and the
        // connection is refused.
        val refused = ApiConfiguration("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val down = client.getLinkedAccountsAssetAccounts(null, null, null, "token", null, refused)
        assertTrue((down as NetworkResult.Failure).error is NetworkError.Network)
    }
}
