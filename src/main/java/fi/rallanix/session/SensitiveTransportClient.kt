/*
 * Holds the handle of the client's native transport session, 0 while there is none.
 */
package fi.rallanix.session

import java.util.concurrent.atomic.AtomicLong

class SensitiveTransportClient {
    val sessionHandle = AtomicLong(0L)

    /**
     * Shuts an open session down and clears the handle.
     */
    suspend fun close() {
        val handle = sessionHandle.getAndSet(0L)
        if (handle != 0L) NativeTransportRuntime.shutdown(handle)
    }
}
