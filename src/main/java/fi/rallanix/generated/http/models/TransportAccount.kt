/*
 * Serializable AssetAccount implementation whose default fiat ID may be omitted and then defaults
 * to null, while the linked UUID needs a serializer registered contextually at runtime.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import java.util.UUID

/**
 * In polymorphic JSON, the assetKind field holds transport to select this class.
 */
@Serializable
@SerialName("transport")
@JsonClassDiscriminator("assetKind")
data class TransportAccount(
    val serviceAccountID: String,
    val accountKind: TransportAccountKind,
    val nickname: String,
    val defaultFiatAccountServiceAccountID: String? = null,
    @Contextual
    val linkedAccountID: UUID,
    val service: Service,
) : AssetAccount
