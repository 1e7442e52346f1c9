/*
 * Converts BigDecimal values to and from serialized form, described as a string primitive. JSON
 * formats get their own path so that numbers keep full precision, and other formats fall back to
 * plain strings.
 */
package app.net

import java.math.BigDecimal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.contentOrNull

internal object BigDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "java.math.BigDecimal",
        PrimitiveKind.STRING,
    )

    override fun serialize(encoder: Encoder, value: BigDecimal) {
        // In JSON the value is written as an unquoted number primitive, not a quoted string.
        if (encoder is JsonEncoder) {
            encoder.encodeJsonElement(JsonUnquotedLiteral(value.toPlainString()))
            return
        }
        // toPlainString avoids exponent notation, so 1E+3 is written as "1000".
        encoder.encodeString(value.toPlainString())
    }

    override fun deserialize(decoder: Decoder): BigDecimal {
        if (decoder is JsonDecoder) {
            // A JSON number and a JSON string are both accepted, because only the raw content is
            // read.
            val element = decoder.decodeJsonElement() as? JsonPrimitive
            // A JSON null or an object or array yields no content and fails here.
            val raw = element?.contentOrNull ?: throw IllegalArgumentException("Invalid decimal json element")
            return BigDecimal(raw)
        }
        return BigDecimal(decoder.decodeString())
    }
}
