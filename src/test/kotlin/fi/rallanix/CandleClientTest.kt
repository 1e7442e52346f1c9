/*
 * Runs Candle.Client against a stub backend on a local port, covering sign-in, linking, the patch
 * result and its error mapping, trade execution and cancellation, and the traceParent format.
 * JUnit creates a new instance for each test by default, so each test gets its own server and
 * client, and AfterEach stops the server. Helpers read top-level JSON fields and build patch paths
 * from a linked TransportAccount.
 */
package fi.rallanix

import fi.rallanix.client.Operations
import fi.rallanix.errors.PatchAssetAccountError
import fi.rallanix.generated.http.client.ApiConfiguration
import fi.rallanix.generated.http.models.AssetAccount
import fi.rallanix.generated.http.models.AssetAccountPatch
import fi.rallanix.generated.http.models.TradeQuote
import fi.rallanix.generated.http.models.TradeRef
import fi.rallanix.generated.http.models.TransportAccount
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanContext
import io.opentelemetry.api.trace.TraceFlags
import io.opentelemetry.api.trace.TraceState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.startStubBackend
import java.util.UUID

class CandleClientTest {
    private val server = startStubBackend()
    private val client = Candle.Client(ApiConfiguration("http://127.0.0.1:${server.address.port}"))

    @AfterEach
    fun stopBackend() = server.stop(0)

    /**
     * Parses the string again for each name and returns the values in the order named; a missing
     * name throws NoSuchElementException.
     */
    private fun String.field(vararg names: String) = names.map { client.json.parseToJsonElement(this).jsonObject.getValue(it) }

    private suspend fun signInAndLink(): TransportAccount {
        client.signIn("key", "secret", "user-1").getOrThrow()
        val linked = client.transport.postLinkAccount(null, null, client.requirePrivacyToken(), """{"service": "sandbox"}""")
        // The first [0] is the assetAccounts array itself, the second is its first element.
        val account = linked.body.field("assetAccounts")[0].jsonArray[0]
        return client.json.decodeFromJsonElement(AssetAccount.serializer(), account) as TransportAccount
    }

    private fun TransportAccount.path() =
        Operations.PatchLinkedAccountAssetAccount.Input.Path(linkedAccountID, service, serviceAccountID)

    @Test
    fun `patching after sign-in returns the account with its new default fiat account`() = runBlocking {
        val account = signInAndLink()
        val patched = client.patchAssetAccount(account.path(), AssetAccountPatch("fiat-1"), null).getOrThrow()
        // Only the default fiat account may change; every other field must match the linked
        // account.
        assertEquals(account.copy(defaultFiatAccountServiceAccountID = "fiat-1"), patched)
    }

    @Test
    fun `patch failures come back as their PatchAssetAccountError`() = runBlocking {
        // This sign-in is expected to fail, so no user is active and the all-null patch stops at
        // the NoActiveUser check before its nulls are touched.
        assertTrue(client.signIn("", "secret", "user-1").isFailure)
        assertEquals(PatchAssetAccountError.NoActiveUser, client.patchAssetAccount(null, null, null).exceptionOrNull())

        val account = signInAndLink()
        // A random linked account ID matches nothing, so the backend answers 404, which maps to
        // NotFound with its payload.
        val unknown = account.path().copy(linkedAccountId = UUID.randomUUID())
        val notFound = client.patchAssetAccount(unknown, AssetAccountPatch("fiat-1"), null).exceptionOrNull()
        assertEquals("Asset account not found", (notFound as PatchAssetAccountError.NotFound).payload.message)
        // A blank fiat account ID is expected to answer 422 and map to UnprocessableContent.
        val invalid = client.patchAssetAccount(account.path(), AssetAccountPatch(" "), null).exceptionOrNull()
        assertTrue(invalid is PatchAssetAccountError.UnprocessableContent)

        // With the server stopped the request throws IOException, which patchAssetAccount maps to
        // NetworkError.
        server.stop(0)
        val down = client.patchAssetAccount(account.path(), AssetAccountPatch("fiat-1"), null).exceptionOrNull()
        assertTrue(down is PatchAssetAccountError.NetworkError)

        // Sign-out must reset the session handle to 0, and a later patch fails with NoActiveUser
        // even with a valid path.
        client.signOut()
        assertEquals(0L, client.sensitiveTransport.sessionHandle.get())
        assertEquals(PatchAssetAccountError.NoActiveUser, client.patchAssetAccount(account.path(), null, null).exceptionOrNull())
    }

    @Test
    fun `a quoted trade executes once and can no longer be cancelled`() = runBlocking {
        signInAndLink()
        val token = client.requirePrivacyToken()
        // The quote response yields quoteId and tradeQuotes in that order.
        val quotes = client.transport.postTradeQuotes(null, null, token, "{}").body.field("quoteId", "tradeQuotes")
        val quoteId = UUID.fromString(quotes[0].jsonPrimitive.content)
        val quote = client.json.decodeFromJsonElement(TradeQuote.serializer(), quotes[1].jsonArray[0])
        val tradeId = client.transport.postTrade(null, null, token, """{"quoteId": "$quoteId"}""").body
            .field("tradeID")[0].jsonPrimitive.content

        // The first execution succeeds; because each call sends a new idempotency key, the repeat
        // is a fresh request and the backend answers 409, as it does for cancelling the executed
        // trade.
        val executed = client.executeTrade(tradeId, quoteId, quote)
        assertEquals("executed", executed.body.field("state")[0].jsonPrimitive.content)
        assertEquals(409, client.executeTrade(tradeId, quoteId, quote).statusCode)
        assertEquals(409, client.cancelTrade(tradeId, TradeRef(tradeId)).statusCode)
    }

    @Test
    fun `traceParent joins the span's trace ID, span ID and flags`() {
        // The trace and span IDs are fixed so the expected header text can be written out exactly.
        val context = SpanContext.create(
            "0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b", TraceFlags.getSampled(), TraceState.getDefault(),
        )
        assertEquals(
            "00-0af7651916cd43dd8448eb211c80319c-b7c831c35306241b-01",
            Candle.Client.traceParent(Span.wrap(context)),
        )
    }
}
