/*
 * Calls the client's requireSensitiveSession with a null argument.
 */
package fi.rallanix

internal suspend fun Candle.Client.runRequireSensitiveSession() {
    requireSensitiveSession(null)
}
