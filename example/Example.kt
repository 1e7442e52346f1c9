/*
 * Signs a user in against the backend at the given base URL, links an account, sets its default
 * fiat account, lists the user's asset accounts and signs out, printing each result.
 */
package example

import fi.rallanix.Candle
import fi.rallanix.client.Operations
import fi.rallanix.generated.http.client.ApiConfiguration
import fi.rallanix.generated.http.client.LinkedAccountsAssetAccountsClient
import fi.rallanix.generated.http.models.AssetAccount
import fi.rallanix.generated.http.models.AssetAccountPatch
import fi.rallanix.generated.http.models.TransportAccount
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The first argument, if given, is the backend base URL; with no arguments the local default is
 * used for both clients below.
 */
suspend fun main(args: Array<String>) {
    val baseUrl = args.firstOrNull() ?: "http://localhost:8080"
    val client = Candle.Client(ApiConfiguration(baseUrl))
    // signIn returns a Result, so a failed sign-in is printed rather than thrown, and the next
    // requirePrivacyToken call then throws "No active user".
    println("Sign in: ${client.signIn("example-app-key", "example-app-secret", "example-user")}")

    // The raw transport sends no trace or session header here, only the privacy token, and returns
    // any status without throwing.
    val linked = client.transport.postLinkAccount(null, null, client.requirePrivacyToken(), """{"service": "sandbox"}""")
    println("Link account: ${linked.statusCode} ${linked.body}")
    // Throws NoSuchElementException if the body has no assetAccounts key or the array is empty.
    val accountJson = client.json.parseToJsonElement(linked.body).jsonObject.getValue("assetAccounts").jsonArray.first()
    // The assetKind field selects the decoded subtype, and the cast throws ClassCastException for
    // any other subtype.
    val account = client.json.decodeFromJsonElement(AssetAccount.serializer(), accountJson) as TransportAccount

    val path = Operations.PatchLinkedAccountAssetAccount.Input.Path(account.linkedAccountID, account.service, account.serviceAccountID)
    // A null request ID makes patchAssetAccount generate a random one.
    println("Set default fiat account: ${client.patchAssetAccount(path, AssetAccountPatch("fiat-eur-1"), null)}")

    // The listing client decodes with the Candle client's Json, so discriminators and contextual
    // serializers match, and use closes this HttpClient after the block.
    HttpClient(CIO) { install(ContentNegotiation) { json(client.json) } }.use { httpClient ->
        val accounts = LinkedAccountsAssetAccountsClient(httpClient).getLinkedAccountsAssetAccounts(
            authorization = null,
            xCandlePrivacyToken = client.requirePrivacyToken(),
            traceparent = null,
            apiConfiguration = ApiConfiguration(baseUrl),
        )
        println("Asset accounts: $accounts")
    }

    // After this, any call needing the privacy token throws "No active user".
    client.signOut()
    println("Signed out")
}
