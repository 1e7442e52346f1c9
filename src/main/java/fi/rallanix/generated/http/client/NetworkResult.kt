/*
 * The outcome of a generated client call: the decoded value, or the failure that stopped it.
 */
package fi.rallanix.generated.http.client

sealed class NetworkResult<out T> {
    data class Success<out T>(val value: T) : NetworkResult<T>()
    data class Failure(val error: NetworkError) : NetworkResult<Nothing>()
}

sealed class NetworkError {
    data class Http(val statusCode: Int, val description: String, val body: String?) : NetworkError()
    data class Network(val cause: Throwable) : NetworkError()
    data class Serialization(val cause: Throwable) : NetworkError()
    data class Unknown(val cause: Throwable) : NetworkError()
}
