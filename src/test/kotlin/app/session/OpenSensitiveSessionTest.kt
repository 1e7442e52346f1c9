/*
 * Tests openSensitiveSession on SensitiveTransportClient against NativeTransportRuntime: an open
 * handle is reused, one shut down outside the client is replaced, close shuts the session and
 * resets the handle to 0, and a failed open leaves 0.
 */
package app.session

import fi.rallanix.session.NativeTransportRuntime
import fi.rallanix.session.SensitiveTransportClient
import fi.rallanix.session.SensitiveTransportOpenException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OpenSensitiveSessionTest {
    @Test
    fun `an open handle is kept, a stale one is replaced, and close ends the session`() = runBlocking {
        val client = SensitiveTransportClient()
        client.openSensitiveSession("token", "secret")
        val first = client.sessionHandle.get()
        // The first session is still open, so the same handle must be kept.
        client.openSensitiveSession("token", "secret")
        assertEquals(first, client.sessionHandle.get())

        // Shutting the handle down behind the client's back makes it stale, so the next open must
        // create a new one.
        NativeTransportRuntime.shutdown(first)
        client.openSensitiveSession("token", "secret")
        val second = client.sessionHandle.get()
        assertNotEquals(first, second)
        assertTrue(NativeTransportRuntime.isOpen(second))

        client.close()
        assertEquals(0L, client.sessionHandle.get())
        assertFalse(NativeTransportRuntime.isOpen(second))
    }

    @Test
    fun `a failed open throws and leaves no stale handle`() = runBlocking {
        val client = SensitiveTransportClient()
        client.openSensitiveSession("token", "secret")
        // The handle is left stale before the failing open below.
        NativeTransportRuntime.shutdown(client.sessionHandle.get())

        // This open is expected to throw, and the stale handle must be cleared rather than kept.
        assertThrows<SensitiveTransportOpenException> { runBlocking { client.openSensitiveSession("", "") } }
        assertEquals(0L, client.sessionHandle.get())
    }
}
