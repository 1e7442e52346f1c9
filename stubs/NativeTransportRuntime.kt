/*
 * Stand-in for the binding to the native transport library, which cannot be had here. It connects
 * nowhere: it hands out a new non-zero handle when the token and secret are non-blank, and 0
 * otherwise, and a handle stays open until it is shut down.
 */
package fi.rallanix.session

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object NativeTransportRuntime {
    private val lastHandle = AtomicLong(0L)
    private val openHandles = ConcurrentHashMap.newKeySet<Long>()

    fun initialize(host: String, pin: String, sessionToken: String, sessionSecret: String): Long {
        if (sessionToken.isBlank() || sessionSecret.isBlank()) return 0L
        return lastHandle.incrementAndGet().also { openHandles.add(it) }
    }

    fun isOpen(handle: Long): Boolean = handle in openHandles

    fun shutdown(handle: Long) {
        openHandles.remove(handle)
    }
}
