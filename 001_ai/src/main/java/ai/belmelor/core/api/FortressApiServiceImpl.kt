/*
 * Sends JSON requests to one fixed API origin and turns each reply into a Kotlin Result instead of
 * throwing. Each verb method appends the endpoint to the origin, adds headers built from the
 * stored bearer token, sends the request through HttpClient, and decodes the reply text into the
 * requested class. The token is mutable state read on every request, so setBearerToken must run
 * before any call that needs authorization. Errors from sending, reading and decoding all come
 * back as Result.failure.
 */
package ai.belmelor.core.api

import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.Log
import kotlin.reflect.KClass

internal class FortressApiServiceImpl : FortressApiService {

    companion object {
        private const val TAG = "FortressApiService"
    }

    // Mutable token storage
    private var bearerToken: String? = null

    // Base URL from constants
    private fun getBaseUrl(): String = BelmelorConstants.URLs.FORTRESS_API_ORIGIN

    // Get authorization headers; without a token no headers are sent
    private fun getAuthHeaders(overrideAccessToken: String? = null): Map<String, String> {
        // A non-null override wins over the stored token: with stored "a" and override "b", the
        // header is "Bearer b".
        val token = overrideAccessToken ?: bearerToken
        return token?.let {
            mapOf(
                "Authorization" to "Bearer $it",
                "Content-Type" to "application/json"
            )
        } ?: emptyMap()
    }

    override fun setBearerToken(token: String?) {
        bearerToken = token
    }

    override suspend fun <T : Any> get(endpoint: String, responseCast: KClass<T>): Result<T> {
        return try {
            // Origin and endpoint are joined with no separator, so origin O and endpoint "/users"
            // give "O/users".
            val urlString = "${getBaseUrl()}$endpoint"
            Log.d(TAG, "GET from API: $urlString")

            // The HTTP status is never checked, so success depends only on whether the body
            // decodes into responseCast.
            val response = HttpClient.get(urlString, getAuthHeaders())
            val body = response.bodyAsText()

            try {
                val decoded = HttpClient.decodeFromStringWithClass(body, responseCast)
                Result.success(decoded)
            } catch (decodeEx: Exception) {
                // The raw reply text becomes the message, and the decoding error becomes the
                // cause, so callers can see what the server actually returned.
                Result.failure(Exception(body, decodeEx))
            }
        } catch (ex: Exception) {
            // Errors from building the URL, sending the request or reading the reply land here.
            Result.failure(ex)
        }
    }

    override suspend fun <T : Any> post(endpoint: String, body: Any, responseCast: KClass<T>): Result<T> {
        return try {
            val urlString = "${getBaseUrl()}$endpoint"
            Log.d(TAG, "POST with API: $urlString")

            // Encoding happens before anything is sent, so a body that cannot be encoded fails
            // without a network call.
            val jsonBody = HttpClient.encodeBody(body)
            val response = HttpClient.request(
                method = "POST",
                url = urlString,
                headers = getAuthHeaders(),
                body = jsonBody
            )
            val responseBody = response.bodyAsText()

            try {
                val decoded = HttpClient.decodeFromStringWithClass(responseBody, responseCast)
                Result.success(decoded)
            } catch (decodeEx: Exception) {
                Result.failure(Exception(responseBody, decodeEx))
            }
        } catch (ex: Exception) {
            Result.failure(ex)
        }
    }

    /**
     * Follows the same steps as post, using the PATCH method.
     */
    override suspend fun <T : Any> patch(endpoint: String, body: Any, responseCast: KClass<T>): Result<T> {
        return try {
            val urlString = "${getBaseUrl()}$endpoint"
            Log.d(TAG, "PATCH with API: $urlString")

            val jsonBody = HttpClient.encodeBody(body)
            val response = HttpClient.request(
                method = "PATCH",
                url = urlString,
                headers = getAuthHeaders(),
                body = jsonBody
            )
            val responseBody = response.bodyAsText()

            try {
                val decoded = HttpClient.decodeFromStringWithClass(responseBody, responseCast)
                Result.success(decoded)
            } catch (decodeEx: Exception) {
                Result.failure(Exception(responseBody, decodeEx))
            }
        } catch (ex: Exception) {
            Result.failure(ex)
        }
    }

    /**
     * Unlike get, DELETE sends an encoded JSON body.
     */
    override suspend fun <T : Any> delete(endpoint: String, body: Any, responseCast: KClass<T>): Result<T> {
        return try {
            val urlString = "${getBaseUrl()}$endpoint"
            Log.d(TAG, "DELETE with API: $urlString")

            val jsonBody = HttpClient.encodeBody(body)
            val response = HttpClient.request(
                method = "DELETE",
                url = urlString,
                headers = getAuthHeaders(),
                body = jsonBody
            )
            val responseBody = response.bodyAsText()

            try {
                val decoded = HttpClient.decodeFromStringWithClass(responseBody, responseCast)
                Result.success(decoded)
            } catch (decodeEx: Exception) {
                Result.failure(Exception(responseBody, decodeEx))
            }
        } catch (ex: Exception) {
            Result.failure(ex)
        }
    }

    private suspend fun testApiConnectivity(): Result<String> {
        return try {
            val urlString = "${getBaseUrl()}/health"
            Log.d(TAG, "API Connectivity Test: $urlString")

            // Sends only a User-Agent header, not the token, and ignores the reply; any request
            // that completes without throwing counts as reachable.
            HttpClient.get(urlString, mapOf("User-Agent" to "BelmelorAndroid/1.0"))
            Result.success("API is reachable")
        } catch (ex: Exception) {
            Result.failure(ex)
        }
    }
}
