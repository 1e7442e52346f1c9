/*
 * The kinds of transport account a service holds.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TransportAccountKind {
    @SerialName("rider")
    RIDER,
}
