/*
 * Where the generated clients send their requests, and the headers added to every request.
 */
package fi.rallanix.generated.http.client

data class ApiConfiguration(
    val baseUrl: String = "http://localhost:8080",
    val headers: Map<String, String> = emptyMap(),
)
