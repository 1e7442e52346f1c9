/*
 * Sends an asset account patch through the client transport and turns the typed path into plain
 * string segments.
 */
package fi.rallanix

import fi.rallanix.client.Operations
import fi.rallanix.generated.http.models.AssetAccountPatch
import fi.rallanix.network.RawHttpResponse

import io.opentelemetry.api.trace.Span

internal suspend fun patchAssetAccountIo(
    client: Candle.Client,
    span: Span,
    sessionId: String,
    requestId: String,
    path: Operations.PatchLinkedAccountAssetAccount.Input.Path,
    body: AssetAccountPatch,
): RawHttpResponse {
    // Order matters here: trace header, sessionId, privacy token, requestId, then the path
    // segments and the JSON body.
    return client.transport.patchAssetAccount(
        Candle.Client.traceParent(span),
        sessionId,
        client.requirePrivacyToken(),
        requestId,
        path.linkedAccountId.toString(),
        path.service.value,
        path.assetAccountId,
        client.json.encodeToString(AssetAccountPatch.serializer(), body),
    )
}
