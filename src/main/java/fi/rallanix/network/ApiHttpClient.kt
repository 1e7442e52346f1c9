/*
 * The raw transport: each method sends one backend request with the given headers and JSON body and
 * returns the status and body as they came. A null header is not sent, and a refused connection
 * throws IOException.
 */
package fi.rallanix.network

import fi.rallanix.generated.http.client.ApiConfiguration
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent

/**
 * Holds the numeric status and the body text; error statuses are returned here, not thrown.
 */
data class RawHttpResponse(val statusCode: Int, val body: String)

/**
 * Every public method only picks the method, path and headers, then delegates to send.
 */
class ApiHttpClient(
    private val httpClient: HttpClient,
    private val configuration: ApiConfiguration,
) {
    /**
     * Carries the app key and secret instead of a privacy token, since this is the call that
     * yields the tokens.
     */
    suspend fun postOauthToken(
        traceparent: String?, sessionId: String?, requestId: String?, appKey: String?, appSecret: String?, body: String?,
    ): RawHttpResponse = send(
        HttpMethod.Post, "/oauth/token", body,
        TRACEPARENT to traceparent, SESSION_ID to sessionId, REQUEST_ID to requestId,
        "x-candle-app-key" to appKey, "x-candle-app-secret" to appSecret,
    )

    suspend fun postLinkAccount(traceparent: String?, sessionId: String?, privacyToken: String?, body: String?): RawHttpResponse =
        send(HttpMethod.Post, "/linked-accounts", body, TRACEPARENT to traceparent, SESSION_ID to sessionId, PRIVACY_TOKEN to privacyToken)

    suspend fun postTradeQuotes(traceparent: String?, sessionId: String?, privacyToken: String?, body: String?): RawHttpResponse =
        send(HttpMethod.Post, "/trades/quotes", body, TRACEPARENT to traceparent, SESSION_ID to sessionId, PRIVACY_TOKEN to privacyToken)

    suspend fun postTrade(traceparent: String?, sessionId: String?, privacyToken: String?, body: String?): RawHttpResponse =
        send(HttpMethod.Post, "/trades", body, TRACEPARENT to traceparent, SESSION_ID to sessionId, PRIVACY_TOKEN to privacyToken)

    /**
     * The trade ID is written into the path as given; a null one appears in the path as the text
     * null.
     */
    suspend fun postExecuteTrade(
        traceparent: String?, tradeId: String?, privacyToken: String?, idempotencyKey: String?, body: String?,
    ): RawHttpResponse = send(
        HttpMethod.Post, "/trades/$tradeId/execute", body,
        TRACEPARENT to traceparent, PRIVACY_TOKEN to privacyToken, IDEMPOTENCY_KEY to idempotencyKey,
    )

    /**
     * A DELETE that still carries a JSON body when one is given.
     */
    suspend fun deleteTrade(
        traceparent: String?, tradeId: String?, privacyToken: String?, idempotencyKey: String?, body: String?,
    ): RawHttpResponse = send(
        HttpMethod.Delete, "/trades/$tradeId", body,
        TRACEPARENT to traceparent, PRIVACY_TOKEN to privacyToken, IDEMPOTENCY_KEY to idempotencyKey,
    )

    /**
     * All three segments are inserted without escaping, for example
     * /linked-accounts/<uuid>/asset-accounts/sandbox/<account id>.
     */
    suspend fun patchAssetAccount(
        traceparent: String?, sessionId: String?, privacyToken: String?, requestId: String?,
        linkedAccountId: String?, service: String?, assetAccountId: String?, body: String?,
    ): RawHttpResponse = send(
        HttpMethod.Patch, "/linked-accounts/$linkedAccountId/asset-accounts/$service/$assetAccountId", body,
        TRACEPARENT to traceparent, SESSION_ID to sessionId, PRIVACY_TOKEN to privacyToken, REQUEST_ID to requestId,
    )

    private suspend fun send(method: HttpMethod, path: String, body: String?, vararg headers: Pair<String, String?>): RawHttpResponse {
        val response = httpClient.request(configuration.baseUrl.trimEnd('/') + path) {
            this.method = method
            // Per-call headers with null values are skipped; configuration headers are then added
            // to every request, after the per-call ones.
            headers.forEach { (name, value) -> if (value != null) header(name, value) }
            configuration.headers.forEach { (name, value) -> header(name, value) }
            // With a null body nothing is sent and no content type is set; otherwise TextContent
            // marks the body as application/json.
            if (body != null) setBody(TextContent(body, ContentType.Application.Json))
        }
        // The body is read as text whatever the status, so callers decide how to parse it.
        return RawHttpResponse(response.status.value, response.bodyAsText())
    }

    /**
     * Header names shared by the request methods above.
     */
    private companion object {
        const val TRACEPARENT = "traceparent"
        const val SESSION_ID = "x-candle-session-id"
        const val PRIVACY_TOKEN = "x-candle-privacy-token"
        const val REQUEST_ID = "x-candle-request-id"
        const val IDEMPOTENCY_KEY = "idempotency-key"
    }
}
