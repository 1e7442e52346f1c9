/*
 * Serializable reference to a trade by its ID.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.Serializable

@Serializable
data class TradeRef(
    val tradeID: String,
)
