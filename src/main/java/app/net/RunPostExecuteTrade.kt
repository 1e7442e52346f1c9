/*
 * Calls postExecuteTrade on the HTTP client with all five arguments null.
 */
package app.net

import fi.rallanix.network.ApiHttpClient
import fi.rallanix.network.RawHttpResponse

internal suspend fun ApiHttpClient.runPostExecuteTrade(): RawHttpResponse {
    return postExecuteTrade(null, null, null, null, null)
}
