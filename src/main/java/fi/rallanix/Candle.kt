/*
 * The library's entry point. A Client signs a user in, holds that active user's tokens and the
 * sensitive transport session, and runs the operations that need them, each inside its own span.
 */
package fi.rallanix

import app.net.BigDecimalSerializer
import app.net.UuidSerializer
import app.session.openSensitiveSession
import fi.rallanix.client.Operations
import fi.rallanix.errors.PatchAssetAccountError
import fi.rallanix.generated.http.client.ApiConfiguration
import fi.rallanix.generated.http.models.AssetAccount
import fi.rallanix.generated.http.models.AssetAccountPatch
import fi.rallanix.generated.http.models.OauthTokenResponse
import fi.rallanix.generated.http.models.TradeQuote
import fi.rallanix.generated.http.models.TradeRef
import fi.rallanix.network.ApiHttpClient
import fi.rallanix.network.RawHttpResponse
import fi.rallanix.session.SensitiveTransportClient
import fi.rallanix.session.SensitiveTransportOpenException
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Span
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.contextual
import java.io.IOException
import java.util.UUID

object Candle {
    /**
     * With no argument, ApiConfiguration's default base URL is used.
     */
    class Client(configuration: ApiConfiguration = ApiConfiguration()) {
        /**
         * Unknown keys in responses are ignored, and UUID and BigDecimal fields resolve through
         * the contextual serializers registered here.
         */
        val json = Json {
            ignoreUnknownKeys = true
            serializersModule = SerializersModule {
                contextual(UuidSerializer)
                contextual(BigDecimalSerializer)
            }
        }
        val transport = ApiHttpClient(HttpClient(CIO), configuration)
        internal val sensitiveTransport = SensitiveTransportClient()
        /**
         * One random ID per Client, sent as the session header by signIn and patchAssetAccount for
         * the client's whole life.
         */
        private val sessionId = UUID.randomUUID().toString()
        private val tracer = GlobalOpenTelemetry.getTracer("fi.rallanix.candle")

        /**
         * Volatile so a sign-in or sign-out on one thread is seen by calls reading the user on
         * another.
         */
        @Volatile
        private var activeUser: OauthTokenResponse? = null

        /**
         * Signs the app user in and holds the answered tokens as the active user.
         */
        suspend fun signIn(appKey: String, appSecret: String, appUserID: String): Result<Unit> = runCatching {
            // buildJsonObject escapes the user ID, so the body is always valid JSON of the form
            // {"appUserID": ...}.
            val body = buildJsonObject { put("appUserID", appUserID) }.toString()
            val response = inSpan("signIn") { span ->
                transport.postOauthToken(traceParent(span), sessionId, UUID.randomUUID().toString(), appKey, appSecret, body)
            }
            // A non-2xx status throws inside runCatching and becomes a failed Result, and the
            // previous active user, if any, stays in place.
            check(response.statusCode in 200..299) { "Sign-in failed with status ${response.statusCode}" }
            activeUser = json.decodeFromString(OauthTokenResponse.serializer(), response.body)
        }

        internal fun requirePrivacyToken(): String = requireActiveUser().privacyToken

        private fun requireActiveUser(): OauthTokenResponse = checkNotNull(activeUser) { "No active user" }

        /**
         * When opening throws SensitiveTransportOpenException, the supplier's error is thrown
         * instead; with a null supplier the original is rethrown, and other exceptions pass
         * through unchanged.
         */
        suspend fun requireSensitiveSession(sessionError: (() -> Throwable)?) {
            val user = requireActiveUser()
            try {
                sensitiveTransport.openSensitiveSession(user.sessionToken, user.sessionSecret)
            } catch (error: SensitiveTransportOpenException) {
                throw sessionError?.invoke() ?: error
            }
        }

        suspend fun patchAssetAccount(
            path: Operations.PatchLinkedAccountAssetAccount.Input.Path?,
            body: AssetAccountPatch?,
            requestId: String?,
        ): Result<AssetAccount> {
            // Checked before runCatching and before any session is opened, so nulls in path and
            // body are not looked at when nobody is signed in.
            if (activeUser == null) return Result.failure(PatchAssetAccountError.NoActiveUser)
            return runCatching {
                requireSensitiveSession(PatchAssetSessionErrorSupplier.instance)
                // Only IOException becomes NetworkError, using its message or, without one, its
                // toString; anything else, such as requireNotNull's IllegalArgumentException,
                // stays the failure as it is.
                val response = try {
                    inSpan("patchAssetAccount") { span ->
                        patchAssetAccountIo(
                            this, span, sessionId, requestId ?: UUID.randomUUID().toString(),
                            requireNotNull(path), requireNotNull(body),
                        )
                    }
                } catch (error: IOException) {
                    throw PatchAssetAccountError.NetworkError(error.message ?: error.toString())
                }
                val text = response.body
                // A 2xx body decodes as an AssetAccount; each listed status decodes its payload
                // into the matching error; any other status, such as 400 or 503, gives
                // UnexpectedStatusCode, and a payload that fails to decode makes the decode
                // exception the failure.
                when (response.statusCode) {
                    in 200..299 -> json.decodeFromString(AssetAccount.serializer(), text)
                    401 -> throw PatchAssetAccountError.Unauthorized(json.decodeFromString(text))
                    402 -> throw PatchAssetAccountError.PaymentRequired(json.decodeFromString(text))
                    403 -> throw PatchAssetAccountError.Forbidden(json.decodeFromString(text))
                    404 -> throw PatchAssetAccountError.NotFound(json.decodeFromString(text))
                    422 -> throw PatchAssetAccountError.UnprocessableContent(json.decodeFromString(text))
                    500 -> throw PatchAssetAccountError.InternalServerError(json.decodeFromString(text))
                    504 -> throw PatchAssetAccountError.GatewayTimeout(json.decodeFromString(text))
                    else -> throw PatchAssetAccountError.UnexpectedStatusCode(response.statusCode)
                }
            }
        }

        /**
         * Unlike patchAssetAccount this throws instead of returning a Result, and each call sends
         * a fresh idempotency key, so repeating it is a new request to the backend.
         */
        suspend fun executeTrade(tradeId: String, quoteId: UUID, quote: TradeQuote): RawHttpResponse {
            requireSensitiveSession(null)
            return inSpan("executeTrade") { span ->
                executeTradeIo(this, span, tradeId, UUID.randomUUID().toString(), quoteId, quote)
            }
        }

        suspend fun cancelTrade(tradeId: String, trade: TradeRef): RawHttpResponse {
            requireSensitiveSession(null)
            return inSpan("cancelTrade") { span ->
                cancelTradeIo(this, span, tradeId, UUID.randomUUID().toString(), trade)
            }
        }

        /**
         * With no open session close does nothing, so signing out twice or before signing in does
         * not fail.
         */
        suspend fun signOut() {
            closeSensitiveTransport(this)
            activeUser = null
        }

        /**
         * The span is ended in finally, so it also ends when the block throws.
         */
        private suspend fun <T> inSpan(name: String, block: suspend (Span) -> T): T {
            val span = tracer.spanBuilder(name).startSpan()
            try {
                return block(span)
            } finally {
                span.end()
            }
        }

        companion object {
            /**
             * The W3C traceparent header of the span: version, trace ID, span ID and flags.
             */
            fun traceParent(span: Span): String {
                val context = span.spanContext
                // For trace ID 0af7651916cd43dd8448eb211c80319c, span ID b7ad6b7169203331 and the
                // sampled flag this gives 00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01.
                return "00-${context.traceId}-${context.spanId}-${context.traceFlags.asHex()}"
            }
        }
    }
}
