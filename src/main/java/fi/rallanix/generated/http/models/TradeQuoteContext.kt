/*
 * Serializable body of a trade execution: the quote's ID and its context.
 */
package fi.rallanix.generated.http.models

import app.net.UuidSerializer
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class TradeQuoteContext(
    @Serializable(with = UuidSerializer::class)
    val quoteId: UUID,
    val context: String,
)
