/*
 * Calls postOauthToken on the HTTP client with all six arguments null.
 */
package app.net

import fi.rallanix.network.ApiHttpClient
import fi.rallanix.network.RawHttpResponse

internal suspend fun ApiHttpClient.runPostOauthToken(): RawHttpResponse {
    return postOauthToken(null, null, null, null, null, null)
}
