/*
 * Tests BigDecimalSerializer and UuidSerializer directly with the default Json, then decodes a
 * transport account through the Candle client's Json to check that unknown keys are ignored and a
 * missing default fiat account becomes null.
 */
package app.net

import fi.rallanix.Candle
import fi.rallanix.generated.http.models.AssetAccount
import fi.rallanix.generated.http.models.TransportAccount
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigDecimal

class SerializersTest {
    @Test
    fun `a BigDecimal keeps full precision as an unquoted number and is read from a number or a string`() {
        // Thirty-eight significant digits, more than a double holds, so matching text proves no
        // rounding happened.
        val precise = BigDecimal("12345678901234567890.123456789012345678")
        assertEquals("12345678901234567890.123456789012345678", Json.encodeToString(BigDecimalSerializer, precise))
        assertEquals(precise, Json.decodeFromString(BigDecimalSerializer, "12345678901234567890.123456789012345678"))
        // A quoted number is also accepted, and the scale is kept: 1.50 does not equal 1.5 under
        // BigDecimal equality.
        assertEquals(BigDecimal("1.50"), Json.decodeFromString(BigDecimalSerializer, "\"1.50\""))
        assertThrows<IllegalArgumentException> { Json.decodeFromString(BigDecimalSerializer, "null") }
    }

    @Test
    fun `a malformed UUID fails to decode`() {
        assertThrows<IllegalArgumentException> { Json.decodeFromString(UuidSerializer, "\"not-a-uuid\"") }
    }

    @Test
    fun `a transport account without a default fiat account decodes it as null`() {
        val json = """{"assetKind": "transport", "serviceAccountID": "s-1", "accountKind": "rider", "nickname": "n",
            "linkedAccountID": "3f1c2b7a-0d4e-4f5a-9b6c-7d8e9f0a1b2c", "service": "sandbox", "extra": 1}"""
        // The extra key decodes only because the client's Json ignores unknown keys; the default
        // Json would reject it.
        val account = Candle.Client().json.decodeFromString(AssetAccount.serializer(), json) as TransportAccount
        assertNull(account.defaultFiatAccountServiceAccountID)
    }
}
