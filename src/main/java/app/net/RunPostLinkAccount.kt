/*
 * Calls postLinkAccount on the HTTP client with all four arguments null.
 */
package app.net

import fi.rallanix.network.ApiHttpClient
import fi.rallanix.network.RawHttpResponse

internal suspend fun ApiHttpClient.runPostLinkAccount(): RawHttpResponse {
    return postLinkAccount(null, null, null, null)
}
