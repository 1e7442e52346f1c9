/*
 * Serializable trade quote whose context is handed back when the trade is executed.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.Serializable

@Serializable
data class TradeQuote(
    val context: String,
)
