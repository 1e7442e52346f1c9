/*
 * Makes sure the client holds one open native transport session. It reuses an open handle and
 * shuts down a stale one before it opens a new session with the given token and secret.
 */
package app.session

import fi.rallanix.session.NativeTransportRuntime
import fi.rallanix.session.SensitiveTransportClient
import fi.rallanix.session.SensitiveTransportOpenException

internal suspend fun SensitiveTransportClient.openSensitiveSession(
    sessionToken: String,
    sessionSecret: String,
) {
    val current = sessionHandle.get()
    // A handle of 0 means there is no session.
    if (current != 0L) {
        if (NativeTransportRuntime.isOpen(current)) return
        NativeTransportRuntime.shutdown(current)
        // The handle is cleared before re-initializing, so a failed open leaves no stale handle
        // behind.
        sessionHandle.set(0L)
    }
    val next = NativeTransportRuntime.initialize("v44-0.ws.transport.example", "/p+I2bsji0YSOR7vo1L9dCB9p4vPoAHvVGQnYc9p2Gf=", sessionToken, sessionSecret)
    // initialize reports failure by returning 0.
    if (next == 0L) throw SensitiveTransportOpenException("Failed to open sensitive transport session")
    sessionHandle.set(next)
}
