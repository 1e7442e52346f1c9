/*
 * Converts UUID values to and from their string form for kotlinx serialization, described as a
 * string primitive.
 */
package app.net

import java.util.UUID

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object UuidSerializer : KSerializer<UUID> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "java.util.UUID",
        PrimitiveKind.STRING,
    )

    override fun serialize(encoder: Encoder, value: UUID) {
        // toString gives the canonical 36-character hyphenated form.
        encoder.encodeString(value.toString())
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, so bad input fails
     * decoding.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}
