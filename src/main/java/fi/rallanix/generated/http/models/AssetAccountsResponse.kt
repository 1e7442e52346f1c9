/*
 * Serializable list of asset accounts answered by the asset accounts listing.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.Serializable

@Serializable
data class AssetAccountsResponse(
    val assetAccounts: List<AssetAccount>,
)
