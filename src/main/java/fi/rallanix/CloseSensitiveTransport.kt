/*
 * Closes the client's sensitive transport and returns nothing.
 */
package fi.rallanix

internal suspend fun closeSensitiveTransport(client: Candle.Client) {
    client.sensitiveTransport.close()
}
