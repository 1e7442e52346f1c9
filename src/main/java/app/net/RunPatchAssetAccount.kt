/*
 * Calls patchAssetAccount on the HTTP client with all eight arguments null.
 */
package app.net

import fi.rallanix.network.ApiHttpClient
import fi.rallanix.network.RawHttpResponse

internal suspend fun ApiHttpClient.runPatchAssetAccount(): RawHttpResponse {
    return patchAssetAccount(null, null, null, null, null, null, null, null)
}
