/*
 * The services an account can be linked with; value is the name used on the wire.
 */
package fi.rallanix.generated.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Service(val value: String) {
    @SerialName("sandbox")
    SANDBOX("sandbox"),
}
