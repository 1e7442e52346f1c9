/*
 * Signs the client out by calling signOut with no arguments.
 */
package fi.rallanix

internal suspend fun Candle.Client.runSignOut() {
    signOut()
}
