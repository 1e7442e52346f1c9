/*
 * Serializable patch body holding one required default fiat account service account ID.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.Serializable

@Serializable
data class AssetAccountPatch(
    val defaultFiatAccountServiceAccountID: String,
)
