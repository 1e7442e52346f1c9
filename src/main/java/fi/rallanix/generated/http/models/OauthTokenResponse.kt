/*
 * Serializable answer to a sign-in: the user's privacy token and the sensitive session's token and
 * secret.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.Serializable

@Serializable
data class OauthTokenResponse(
    val privacyToken: String,
    val sessionToken: String,
    val sessionSecret: String,
)
