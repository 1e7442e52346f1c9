/*
 * Calls three HTTP endpoints for the asset accounts of linked accounts through one shared Ktor
 * HttpClient: list them, fetch one, and patch one. Each method builds the URL from
 * apiConfiguration.baseUrl, sets the per-call headers, then lets the configuration headers
 * overwrite them, and executes the request. The outcome is folded into a NetworkResult: Success
 * holds the decoded body, and Failure holds an Http, Network, Serialization or Unknown
 * NetworkError. Coroutine cancellation is rethrown instead of being wrapped.
 */
package fi.rallanix.generated.http.client

import fi.rallanix.generated.http.models.AssetAccount
import fi.rallanix.generated.http.models.AssetAccountPatch
import fi.rallanix.generated.http.models.AssetAccountsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.serialization.ContentConvertException
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfo
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Holds no state besides the injected client, so each call builds and executes its own request
 * builder.
 */
@OptIn(InternalAPI::class)
public class LinkedAccountsAssetAccountsClient(
    private val httpClient: HttpClient,
) {
    /**
     * Lists asset accounts, optionally filtered by linkedAccountIDs and assetKind, and decodes the
     * reply as AssetAccountsResponse.
     */
    @OptIn(InternalAPI::class)
    public suspend fun getLinkedAccountsAssetAccounts(
        linkedAccountIDs: String? = null,
        assetKind: String? = null,
        authorization: String?,
        xCandlePrivacyToken: String?,
        traceparent: String?,
        apiConfiguration: ApiConfiguration = ApiConfiguration(),
    ): NetworkResult<AssetAccountsResponse> {
        val url = buildString {
            // Trailing slashes are trimmed so the path joins with exactly one slash. For example,
            // a baseUrl of "base/" gives "base/linked-accounts/asset-accounts".
            append((apiConfiguration.baseUrl).trimEnd('/'))
            append("/linked-accounts/asset-accounts")
            
            // Values are inserted as given, with no encoding applied here. With only assetKind =
            // "stock", the URL ends in "?assetKind=stock".
            val queryParams = mutableListOf<String>()
            if (linkedAccountIDs != null) {
                queryParams.add("linkedAccountIDs=$linkedAccountIDs")
            }
            if (assetKind != null) {
                queryParams.add("assetKind=$assetKind")
            }
            // When both filters are null, no "?" is appended at all.
            if (queryParams.isNotEmpty()) {
                append("?")
                append(queryParams.joinToString("&"))
            }
        }

        return try {
            val httpResponse = HttpStatement(
                HttpRequestBuilder().apply {
                    url(url)
                    // Headers
                    header("Accept", "application/json")
                    // Ktor's header() skips null values, so a null argument sends no header of
                    // that name.
                    header("authorization", authorization)
                    header("x-candle-privacy-token", xCandlePrivacyToken)
                    header("traceparent", traceparent)
                    // This runs after the header() calls above, so a configuration header with the
                    // same name replaces the per-call value.
                    headers {
                        applyListHeaders(apiConfiguration, this)
                    }
                    method = HttpMethod.Get
                },
                httpClient,
            ).execute()
            // A non-2xx status is turned into an Http failure here. The ResponseException catch
            // below covers clients that throw on such statuses instead.
            if (!httpResponse.status.isSuccess()) {
                // An empty or whitespace-only error body is reported as null rather than as a
                // blank string.
                val body = httpResponse.bodyAsText().takeIf { it.isNotBlank() }
                return NetworkResult.Failure(
                    NetworkError.Http(httpResponse.status.value, httpResponse.status.description, body)
                )
            }
            // Decoding errors from this call land in the ContentConvertException or
            // NoTransformationFoundException catches as Serialization failures.
            val body = httpResponse.body<AssetAccountsResponse>()
            NetworkResult.Success(body)
        } catch (exception: ResponseException) {
            // Reading the body can fail again, so runCatching keeps the Http failure and only
            // drops the body text, which becomes null.
            val body = runCatching { exception.response.bodyAsText().takeIf { it.isNotBlank() } }.getOrNull()
            NetworkResult.Failure(
                NetworkError.Http(exception.response.status.value, exception.response.status.description, body)
            )
        } catch (exception: IOException) {
            // Connection, timeout and stream errors surface as IOException and are reported as
            // Network failures.
            NetworkResult.Failure(NetworkError.Network(exception))
        } catch (exception: ContentConvertException) {
            NetworkResult.Failure(NetworkError.Serialization(exception))
        } catch (exception: NoTransformationFoundException) {
            NetworkResult.Failure(NetworkError.Serialization(exception))
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops. This catch must stay
            // above the generic Exception catch, or cancellation would be swallowed as Unknown.
            throw exception
        } catch (exception: Exception) {
            // Anything not matched above, including runtime errors from the engine or plugins,
            // becomes an Unknown failure.
            NetworkResult.Failure(NetworkError.Unknown(exception))
        }
    }

    /**
     * Fetches one asset account, addressed by linked account, asset kind and service account, and
     * decodes it as AssetAccount.
     */
    @OptIn(InternalAPI::class)
    public suspend fun getLinkedAccountAssetAccount(
        linkedAccountID: UUID?,
        assetKind: String?,
        serviceAccountID: String?,
        authorization: String?,
        xCandlePrivacyToken: String?,
        traceparent: String?,
        apiConfiguration: ApiConfiguration = ApiConfiguration(),
    ): NetworkResult<AssetAccount> {
        val url = buildString {
            append((apiConfiguration.baseUrl).trimEnd('/'))
            // The path parameters are interpolated directly. A null argument becomes the literal
            // text "null", so a null linkedAccountID yields
            // ".../linked-accounts/null/asset-accounts/...".
            append("/linked-accounts/${linkedAccountID}/asset-accounts/${assetKind}/${serviceAccountID}")
        }

        return try {
            val httpResponse = HttpStatement(
                HttpRequestBuilder().apply {
                    url(url)
                    // Headers
                    header("Accept", "application/json")
                    header("authorization", authorization)
                    header("x-candle-privacy-token", xCandlePrivacyToken)
                    header("traceparent", traceparent)
                    headers {
                        // Uses the same replace-by-name rule as the list call, through its own
                        // helper.
                        applyGetHeaders(apiConfiguration, this)
                    }
                    method = HttpMethod.Get
                },
                httpClient,
            ).execute()
            if (!httpResponse.status.isSuccess()) {
                val body = httpResponse.bodyAsText().takeIf { it.isNotBlank() }
                return NetworkResult.Failure(
                    NetworkError.Http(httpResponse.status.value, httpResponse.status.description, body)
                )
            }
            val body = httpResponse.body<AssetAccount>()
            NetworkResult.Success(body)
        } catch (exception: ResponseException) {
            val body = runCatching { exception.response.bodyAsText().takeIf { it.isNotBlank() } }.getOrNull()
            NetworkResult.Failure(
                NetworkError.Http(exception.response.status.value, exception.response.status.description, body)
            )
        } catch (exception: IOException) {
            NetworkResult.Failure(NetworkError.Network(exception))
        } catch (exception: ContentConvertException) {
            NetworkResult.Failure(NetworkError.Serialization(exception))
        } catch (exception: NoTransformationFoundException) {
            NetworkResult.Failure(NetworkError.Serialization(exception))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            NetworkResult.Failure(NetworkError.Unknown(exception))
        }
    }

    /**
     * Sends a partial update for one asset account and returns the updated AssetAccount. It uses
     * the same path as the get call, plus the optional consent token.
     */
    @OptIn(InternalAPI::class)
    public suspend fun patchLinkedAccountAssetAccount(
        assetAccountPatch: AssetAccountPatch?,
        linkedAccountID: UUID?,
        assetKind: String?,
        serviceAccountID: String?,
        authorization: String?,
        xCandlePrivacyToken: String?,
        traceparent: String?,
        xCandleConsentToken: String? = null,
        apiConfiguration: ApiConfiguration = ApiConfiguration(),
    ): NetworkResult<AssetAccount> {
        val url = buildString {
            append((apiConfiguration.baseUrl).trimEnd('/'))
            append("/linked-accounts/${linkedAccountID}/asset-accounts/${assetKind}/${serviceAccountID}")
        }

        return try {
            val httpResponse = HttpStatement(
                HttpRequestBuilder().apply {
                    url(url)
                    // Headers
                    header("Accept", "application/json")
                    // A null patch is sent as NullBody but keeps the AssetAccountPatch type info,
                    // so content negotiation still sees the declared type.
                    if (assetAccountPatch == null) {
                        body = NullBody
                        bodyType = typeInfo<AssetAccountPatch>()
                    } else if ((assetAccountPatch as Any) is OutgoingContent) {
                        body = assetAccountPatch
                        bodyType = null
                    } else {
                        // Any other patch object is serialized by the client's content negotiation
                        // using the AssetAccountPatch type.
                        body = assetAccountPatch
                        bodyType = typeInfo<AssetAccountPatch>()
                    }
                    header("authorization", authorization)
                    header("x-candle-privacy-token", xCandlePrivacyToken)
                    header("traceparent", traceparent)
                    // When xCandleConsentToken is left at its null default, this header is not
                    // sent.
                    header("x-candle-consent-token", xCandleConsentToken)
                    headers {
                        applyPatchHeaders(apiConfiguration, this)
                    }
                    method = HttpMethod.Patch
                },
                httpClient,
            ).execute()
            if (!httpResponse.status.isSuccess()) {
                val body = httpResponse.bodyAsText().takeIf { it.isNotBlank() }
                return NetworkResult.Failure(
                    NetworkError.Http(httpResponse.status.value, httpResponse.status.description, body)
                )
            }
            val body = httpResponse.body<AssetAccount>()
            NetworkResult.Success(body)
        } catch (exception: ResponseException) {
            val body = runCatching { exception.response.bodyAsText().takeIf { it.isNotBlank() } }.getOrNull()
            NetworkResult.Failure(
                NetworkError.Http(exception.response.status.value, exception.response.status.description, body)
            )
        } catch (exception: IOException) {
            NetworkResult.Failure(NetworkError.Network(exception))
        } catch (exception: ContentConvertException) {
            NetworkResult.Failure(NetworkError.Serialization(exception))
        } catch (exception: NoTransformationFoundException) {
            NetworkResult.Failure(NetworkError.Serialization(exception))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            NetworkResult.Failure(NetworkError.Unknown(exception))
        }
    }

    /**
     * Each configuration entry first removes every existing value under that name, then appends
     * its own. A configured header therefore overwrites, rather than adds to, one set by the
     * request.
     */
    private fun applyListHeaders(configuration: ApiConfiguration, headers: HeadersBuilder) {
        configuration.headers.forEach { (name, value) ->
            headers.remove(name)
            headers.append(name, value)
        }
    }

    /**
     * Uses the same remove-then-append rule as the list helper, applied to the single-account get.
     */
    private fun applyGetHeaders(configuration: ApiConfiguration, headers: HeadersBuilder) {
        configuration.headers.forEach { (name, value) ->
            headers.remove(name)
            headers.append(name, value)
        }
    }

    /**
     * Uses the same remove-then-append rule, so configuration headers can also replace the consent
     * or privacy token headers on a patch.
     */
    private fun applyPatchHeaders(configuration: ApiConfiguration, headers: HeadersBuilder) {
        configuration.headers.forEach { (name, value) ->
            headers.remove(name)
            headers.append(name, value)
        }
    }
}
