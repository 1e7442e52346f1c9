/*
 * Stand-in for the backend server, which cannot be had here. A small HTTP server on 127.0.0.1 that
 * keeps its state in memory and serves the routes the library calls: sign-in, linked and asset
 * accounts, trade quotes and trades. Every error answers {"message": ...}.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fi.rallanix.generated.http.models.Service
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.util.UUID

/**
 * Starts the stub on the port (0 for a free one) and returns the running server.
 */
fun startStubBackend(port: Int = 0): HttpServer {
    val backend = StubBackend()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange -> exchange.use { backend.handle(it) } }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startStubBackend(args.firstOrNull()?.toInt() ?: 8080)
    println("Stub backend listening on http://127.0.0.1:${server.address.port}")
}

private class StubError(val status: Int, message: String) : Exception(message)

private class User(val tokens: JsonObject) {
    val accounts = mutableListOf<JsonObject>()
}

private class Trade(val tradeID: String, val quoteId: String, val context: String, var state: String) {
    fun toJson() = buildJsonObject {
        put("tradeID", tradeID)
        put("quoteId", quoteId)
        put("state", state)
    }
}

private class StubBackend {
    private val usersByAppUser = mutableMapOf<String, User>()
    private val quotes = mutableMapOf<String, String>()
    private val trades = mutableMapOf<String, Trade>()

    fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val path = exchange.requestURI.path.trim('/').split('/')
            200 to route(exchange, "${exchange.requestMethod} ${path.first()}", path, body)
        } catch (error: StubError) {
            error.status to message(error.message)
        } catch (error: IllegalArgumentException) {
            422 to message("Invalid request: ${error.message}")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, route: String, path: List<String>, body: JsonObject): JsonElement {
        if (route == "POST oauth" && path == listOf("oauth", "token")) return signIn(exchange, body)
        val token = exchange.requestHeaders.getFirst("x-candle-privacy-token")
        val user = usersByAppUser.values.find { it.tokens.string("privacyToken") == token }
            ?: throw StubError(401, "Unknown privacy token")
        return when {
            route == "POST linked-accounts" && path.size == 1 -> linkAccount(user, body)
            route == "GET linked-accounts" && path == listOf("linked-accounts", "asset-accounts") ->
                listAccounts(user, query(exchange))
            route == "GET linked-accounts" && path.size == 5 -> user.accounts[findAccount(user, path)]
            route == "PATCH linked-accounts" && path.size == 5 -> patchAccount(user, findAccount(user, path), body)
            route == "POST trades" && path == listOf("trades", "quotes") -> quote()
            route == "POST trades" && path.size == 1 -> createTrade(body)
            route == "POST trades" && path.size == 3 && path[2] == "execute" -> executeTrade(findTrade(path), body)
            route == "DELETE trades" && path.size == 2 -> cancelTrade(findTrade(path), body)
            else -> throw StubError(404, "No route for $route")
        }
    }

    private fun signIn(exchange: HttpExchange, body: JsonObject): JsonElement {
        val credentials = listOf("x-candle-app-key", "x-candle-app-secret").map { exchange.requestHeaders.getFirst(it) }
        if (credentials.any { it.isNullOrBlank() }) throw StubError(401, "App key and secret are required")
        val appUserID = body.string("appUserID") ?: throw StubError(422, "appUserID is required")
        return usersByAppUser.getOrPut(appUserID) {
            User(buildJsonObject {
                put("privacyToken", newId())
                put("sessionToken", newId())
                put("sessionSecret", newId())
            })
        }.tokens
    }

    private fun linkAccount(user: User, body: JsonObject): JsonElement {
        val service = body.string("service")
        if (Service.entries.none { it.value == service }) throw StubError(422, "Unknown service: $service")
        val linkedAccountID = newId()
        val account = buildJsonObject {
            put("assetKind", "transport")
            put("serviceAccountID", newId())
            put("accountKind", "rider")
            put("nickname", "$service account")
            put("linkedAccountID", linkedAccountID)
            put("service", service)
        }
        user.accounts += account
        return buildJsonObject {
            put("linkedAccountID", linkedAccountID)
            put("assetAccounts", JsonArray(listOf(account)))
        }
    }

    private fun listAccounts(user: User, query: Map<String, String>): JsonElement {
        val linkedAccountIDs = query["linkedAccountIDs"]?.split(',')
        val accounts = user.accounts.filter { account ->
            (linkedAccountIDs == null || account.string("linkedAccountID") in linkedAccountIDs) &&
                (query["assetKind"] == null || account.string("assetKind") == query["assetKind"])
        }
        return buildJsonObject { put("assetAccounts", JsonArray(accounts)) }
    }

    // The path is linked-accounts/{linkedAccountID}/asset-accounts/{asset kind or service}/{serviceAccountID}.
    private fun findAccount(user: User, path: List<String>): Int {
        val index = user.accounts.indexOfFirst {
            it.string("linkedAccountID") == path[1] && it.string("serviceAccountID") == path[4]
        }
        if (path[2] != "asset-accounts" || index < 0) throw StubError(404, "Asset account not found")
        return index
    }

    private fun patchAccount(user: User, index: Int, body: JsonObject): JsonElement {
        val fiatAccount = body.string("defaultFiatAccountServiceAccountID")
        if (fiatAccount.isNullOrBlank()) throw StubError(422, "defaultFiatAccountServiceAccountID is required")
        user.accounts[index] = JsonObject(user.accounts[index] + ("defaultFiatAccountServiceAccountID" to JsonPrimitive(fiatAccount)))
        return user.accounts[index]
    }

    private fun quote(): JsonElement {
        val quoteId = newId()
        val context = newId()
        quotes[quoteId] = context
        return buildJsonObject {
            put("quoteId", quoteId)
            put("tradeQuotes", JsonArray(listOf(buildJsonObject { put("context", context) })))
        }
    }

    private fun createTrade(body: JsonObject): JsonElement {
        val quoteId = body.string("quoteId")
        val context = quotes[quoteId] ?: throw StubError(404, "Quote not found")
        val trade = Trade(newId(), quoteId!!, context, "created")
        trades[trade.tradeID] = trade
        return trade.toJson()
    }

    private fun findTrade(path: List<String>) = trades[path[1]] ?: throw StubError(404, "Trade not found")

    private fun executeTrade(trade: Trade, body: JsonObject): JsonElement {
        if (body.string("quoteId") != trade.quoteId || body.string("context") != trade.context) {
            throw StubError(422, "Quote does not match the trade")
        }
        if (trade.state != "created") throw StubError(409, "Trade is ${trade.state}")
        trade.state = "executed"
        return trade.toJson()
    }

    private fun cancelTrade(trade: Trade, body: JsonObject): JsonElement {
        if (body.string("tradeID") != trade.tradeID) throw StubError(422, "Trade ID does not match the path")
        if (trade.state == "executed") throw StubError(409, "Trade is executed")
        trade.state = "cancelled"
        return trade.toJson()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to it.substringAfter('=')
        }

    private fun message(text: String?) = buildJsonObject { put("message", text) }

    private fun newId() = UUID.randomUUID().toString()

    private fun JsonObject.string(name: String) = (get(name) as? JsonPrimitive)?.contentOrNull
}
