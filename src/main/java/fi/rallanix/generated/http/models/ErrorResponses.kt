/*
 * Serializable error payloads that the backend answers with, each carrying its message.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.Serializable

/**
 * Each payload declares only a message; with the client's Json any other keys are ignored, while a
 * body without a message fails to decode.
 */
@Serializable
data class BadAuthorizationUserOrLinkedAccountErrorResponse(val message: String)

@Serializable
data class DisabledPremiumServiceOrPremiumAPIErrorResponse(val message: String)

@Serializable
data class InsufficientCreditsBillingErrorResponse(val message: String)

@Serializable
data class NotFoundUserOrLinkedAccountOrAssetAccountErrorResponse(val message: String)

/**
 * Same single required message field as the other payloads.
 */
@Serializable
data class SchemaInvalidRequestErrorResponse(val message: String)

@Serializable
data class UnavailableProxyErrorResponse(val message: String)

@Serializable
data class UnexpectedErrorResponse(val message: String)
