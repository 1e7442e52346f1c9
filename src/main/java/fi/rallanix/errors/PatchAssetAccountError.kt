/*
 * Defines the closed set of failures that patching an asset account can report, each a Throwable
 * tagged with a shared error-category interface. Variants built from a backend response body use
 * payload.message as their Throwable message, while local failures use fixed text or the given
 * description.
 */
package fi.rallanix.errors

import fi.rallanix.generated.http.models.BadAuthorizationUserOrLinkedAccountErrorResponse
import fi.rallanix.generated.http.models.DisabledPremiumServiceOrPremiumAPIErrorResponse
import fi.rallanix.generated.http.models.InsufficientCreditsBillingErrorResponse
import fi.rallanix.generated.http.models.NotFoundUserOrLinkedAccountOrAssetAccountErrorResponse
import fi.rallanix.generated.http.models.SchemaInvalidRequestErrorResponse
import fi.rallanix.generated.http.models.UnavailableProxyErrorResponse
import fi.rallanix.generated.http.models.UnexpectedErrorResponse

/**
 * Being sealed, a when over these subtypes can be exhaustive. The constructor's message becomes
 * Throwable.message.
 */
sealed class PatchAssetAccountError(message: String) : Throwable(message), OperationError {
    data object SessionError : PatchAssetAccountError("Session error"), SessionUnavailableError
    data object NoActiveUser : PatchAssetAccountError("No active user"), NoActiveUserError
    /**
     * causeDescription both satisfies the NetworkFailureError property and becomes the Throwable
     * message.
     */
    data class NetworkError(override val causeDescription: String) :
        PatchAssetAccountError(causeDescription),
        NetworkFailureError
    data class GatewayTimeout(val payload: UnavailableProxyErrorResponse) :
        PatchAssetAccountError(payload.message),
        GatewayTimeoutError
    data class UnprocessableContent(val payload: SchemaInvalidRequestErrorResponse) :
        PatchAssetAccountError(payload.message),
        UnprocessableContentError
    data class Unauthorized(val payload: BadAuthorizationUserOrLinkedAccountErrorResponse) :
        PatchAssetAccountError(payload.message),
        UnauthorizedError
    data class Forbidden(val payload: DisabledPremiumServiceOrPremiumAPIErrorResponse) :
        PatchAssetAccountError(payload.message),
        ForbiddenError
    data class NotFound(val payload: NotFoundUserOrLinkedAccountOrAssetAccountErrorResponse) :
        PatchAssetAccountError(payload.message),
        NotFoundError
    /**
     * Tagged only with the generic BackendPayloadError, not with a status-specific category.
     */
    data class PaymentRequired(val payload: InsufficientCreditsBillingErrorResponse) :
        PatchAssetAccountError(payload.message),
        BackendPayloadError
    data class InternalServerError(val payload: UnexpectedErrorResponse) :
        PatchAssetAccountError(payload.message),
        fi.rallanix.errors.InternalServerError
    /**
     * The message embeds the code, so a status of 418 gives "Unexpected status: 418".
     */
    data class UnexpectedStatusCode(override val statusCode: Int) :
        PatchAssetAccountError("Unexpected status: $statusCode"),
        UnexpectedStatusError
}
