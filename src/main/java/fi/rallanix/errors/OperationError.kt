/*
 * The error categories shared by the failures of every operation, so a caller can handle a kind
 * of failure without knowing which operation reported it.
 */
package fi.rallanix.errors

interface OperationError

interface SessionUnavailableError : OperationError

interface NoActiveUserError : OperationError

interface NetworkFailureError : OperationError {
    val causeDescription: String
}

/**
 * A failure that the backend answered with an error payload.
 */
interface BackendPayloadError : OperationError

interface GatewayTimeoutError : BackendPayloadError

interface UnprocessableContentError : BackendPayloadError

interface UnauthorizedError : BackendPayloadError

interface ForbiddenError : BackendPayloadError

interface NotFoundError : BackendPayloadError

interface InternalServerError : BackendPayloadError

interface UnexpectedStatusError : OperationError {
    val statusCode: Int
}
