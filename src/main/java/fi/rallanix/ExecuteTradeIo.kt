/*
 * Posts a trade execution through the client transport, with the trace header, privacy token and
 * idempotency key.
 */
package fi.rallanix

import fi.rallanix.generated.http.models.TradeQuote
import fi.rallanix.generated.http.models.TradeQuoteContext
import fi.rallanix.network.RawHttpResponse

import io.opentelemetry.api.trace.Span
import java.util.UUID

internal suspend fun executeTradeIo(
    client: Candle.Client,
    span: Span,
    tradeId: String,
    idempotencyKey: String,
    quoteId: UUID,
    body: TradeQuote,
): RawHttpResponse {
    return client.transport.postExecuteTrade(
        Candle.Client.traceParent(span),
        tradeId,
        client.requirePrivacyToken(),
        idempotencyKey,
        client.json.encodeToString(
            TradeQuoteContext.serializer(),
            TradeQuoteContext(quoteId, body.context),
        ),
    )
}
