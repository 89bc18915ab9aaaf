package ai.belmelor.core.api

import ai.belmelor.core.common.BelmelorConstants
import kotlin.reflect.KClass

class FortressApiServiceImpl : FortressApiService {
    
    companion object {
        private const val TAG = "FortressApiService"
    }
    
    /**
     * Null until setBearerToken is called. Passing null clears it, and later requests go without
     * Authorization.
     */
    private var bearerToken: String? = null

    private fun getBaseUrl(): String {
        return BelmelorConstants.URLs.FORTRESS_API_ORIGIN
    }
    
    /**
     * A non-null override wins over the stored token. With neither set the map is empty, so even
     * the JSON Content-Type header is dropped.
     */
    private fun getAuthHeaders(overrideAccessToken: String? = null): Map<String, String> {
        val token = overrideAccessToken ?: bearerToken
        return if (token != null) {
            mapOf(
                "Authorization" to "Bearer $token",
                "Content-Type" to "application/json"
            )
        } else {
            emptyMap()
        }
    }
    
    override fun setBearerToken(token: String?) {
        bearerToken = token
    }
    
    override suspend fun <T : Any> get(endpoint: String, responseCast: KClass<T>): Result<T> {
        // GET sends no body, so the method argument is ignored.
        return processRequest("GET", endpoint, responseCast) { url, _ ->
            HttpClient.get(url, getAuthHeaders())
        }
    }
    
    override suspend fun <T : Any> post(endpoint: String, body: Any, responseCast: KClass<T>): Result<T> {
        return processRequest("POST", endpoint, responseCast) { url, method ->
            HttpClient.request(method, url, getAuthHeaders(), HttpClient.encodeBody(body))
        }
    }

    override suspend fun <T : Any> postBytes(
        endpoint: String,
        bodyBytes: ByteArray,
        responseCast: KClass<T>,
        contentType: String,
        contentEncoding: String?
    ): Result<T> {
        // Map plus keeps the right-hand value on duplicate keys, so contentType replaces the JSON
        // Content-Type from the auth headers. Content-Encoding is sent only when non-null.
        return processRequest("POST", endpoint, responseCast) { url, method ->
            HttpClient.request(
                method,
                url,
                getAuthHeaders() +
                    mapOf("Content-Type" to contentType) +
                    (contentEncoding?.let { mapOf("Content-Encoding" to it) } ?: emptyMap()),
                bodyBytes
            )
        }
    }
    
    override suspend fun <T : Any> patch(endpoint: String, body: Any, responseCast: KClass<T>): Result<T> {
        return processRequest("PATCH", endpoint, responseCast) { url, method ->
            HttpClient.request(method, url, getAuthHeaders(), HttpClient.encodeBody(body))
        }
    }
    
    override suspend fun <T : Any> delete(endpoint: String, body: Any, responseCast: KClass<T>): Result<T> {
        return processRequest("DELETE", endpoint, responseCast) { url, method ->
            HttpClient.request(method, url, getAuthHeaders(), HttpClient.encodeBody(body))
        }
    }
}
