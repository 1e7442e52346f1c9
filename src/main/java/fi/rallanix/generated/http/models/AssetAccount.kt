/*
 * An asset account of a linked account; the assetKind field of its JSON selects the subtype.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("assetKind")
sealed interface AssetAccount
