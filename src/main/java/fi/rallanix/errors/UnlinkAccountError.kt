/*
 * Defines the failures that unlinking an account can report.
 */
package fi.rallanix.errors

sealed class UnlinkAccountError(message: String) : Throwable(message), OperationError {
    data object SessionError : UnlinkAccountError("Session error"), SessionUnavailableError
}
