/*
 * Sends a trade cancellation as a DELETE through the client transport, with the trace header,
 * privacy token and idempotency key.
 */
package fi.rallanix

import fi.rallanix.generated.http.models.TradeRef
import fi.rallanix.network.RawHttpResponse

import io.opentelemetry.api.trace.Span

internal suspend fun cancelTradeIo(
    client: Candle.Client,
    span: Span,
    tradeId: String,
    idempotencyKey: String,
    body: TradeRef,
): RawHttpResponse {
    // The TradeRef body is encoded as a JSON string with the client's own Json instance.
    return client.transport.deleteTrade(
        Candle.Client.traceParent(span),
        tradeId,
        client.requirePrivacyToken(),
        idempotencyKey,
        client.json.encodeToString(TradeRef.serializer(), body),
    )
}
