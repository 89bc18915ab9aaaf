/*
 * Builds requests against the configured API base URL and returns every outcome as a Result rather
 * than throwing. When authorization checking is enabled, headers carry the bearer token and
 * operation details. The token is shared state: updateBearerToken writes it, and both header
 * building and the profile fetch's error handling read it, so it should be set before any
 * authenticated call. The profile and organization fetches call HttpClient.get and decode the JSON
 * body into response models. A profile failure whose body mentions ORG_NOT_VERIFIED becomes an
 * OrgNotVerifiedException.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.exceptions.OrgNotVerifiedException
import ai.belmelor.core.api.models.OrganizationRO
import ai.belmelor.core.api.models.UserProfileRO
import ai.belmelor.core.auth.JWT
import ai.belmelor.core.common.Log
import androidx.annotation.VisibleForTesting
import kotlin.reflect.KClass
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Implementation of FortressApiService.
 * Handles authenticated and public requests.
 */
class FortressApiServiceImpl(
    private val appName: String
) : FortressApiService {

    /**
     * Written only through updateBearerToken, and read by getAuthHeaders and by the
     * org-not-verified check in fetchUserProfile.
     */
    @get:VisibleForTesting
    var bearerToken: String? = null
        private set

    init {
        Log.d("FortressApiService", "Fortress API initialized for $appName")
        // Matches arcadia in any letter case and only logs whether authorization checking is on;
        // it changes no state.
        if (appName.contains("arcadia", ignoreCase = true)) {
            Log.d("FortressApiService", "Arcadia environment: ${if (BelmelorConfig.enableAuthorizationCheck) "Authenticated" else "Public access"}")
        }
    }

    /**
     * The version path is appended as is, so each endpoint passed in later supplies its own
     * leading slash, as "/users/profile" does.
     */
    fun getBaseUrl(): String = BelmelorConfig.apiBaseUrl + BelmelorConfig.getArcadiaVersionPath()

    fun getTokenEndpointUrl(): String = BelmelorConfig.apiBaseUrl + BelmelorConfig.getTokenEndpoint()

    fun updateBearerToken(token: String?) {
        this.bearerToken = token
        // Null clears the token, after which getAuthHeaders sends no Authorization header; the log
        // never contains the token itself.
        Log.d("FortressApiService", if (token == null) "Bearer token cleared" else "Bearer token updated [REDACTED]")
    }


    /**
     * With authorization checking off, the map is empty whatever the token or operation. With it
     * on, token "abc" and operation null give only Authorization "Bearer abc", while a non-null
     * operation adds X-Operation and X-Request-Time in epoch milliseconds.
     */
    fun getAuthHeaders(operation: String? = null): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        
        if (BelmelorConfig.enableAuthorizationCheck) {
            bearerToken?.let { token ->
                headers["Authorization"] = "Bearer $token"
            }
            operation?.let {
                headers["X-Operation"] = it
                headers["X-Request-Time"] = System.currentTimeMillis().toString()
            }
        }
        return headers
    }

    private suspend fun <T : Any> processRequest(
        method: String,
        endpoint: String,
        responseCast: KClass<T>,
        executeNetworkCall: suspend (String, String) -> HttpClient.Response
    ): Result<T> {
        return try {
            val url = getBaseUrl() + endpoint
            Log.d("FortressApiService", "$method request: $url")

            // The body is read once and reused below, both for decoding and as the failure
            // message.
            val response: HttpClient.Response = executeNetworkCall(url, method)
            val responseText = response.bodyAsText()

            if (response.isSuccessful) {
                try {
                    val parsedData = if (responseCast == String::class) {
                        // The String case hands back the raw text through an unchecked cast
                        // instead of decoding it as JSON.
                        responseText as T
                    } else {
                        HttpClient.decodeFromStringWithClass(responseText, responseCast)
                    }
                    Result.success(parsedData)
                } catch (e: Exception) {
                    // A decode failure keeps the response text as its message and the parse error
                    // as its cause.
                    Result.failure(Exception(responseText, e))
                }
            } else {
                Result.failure(Exception(responseText))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    }

    private suspend fun testApiConnectivity(): Result<String> {
        return try {
            val url = getBaseUrl() + "/health"
            Log.d("FortressApiService", "API Connectivity Test: $url")

            // Only reachability matters; the response itself is not inspected
            HttpClient.get(url, mapOf("User-Agent" to "BelmelorAndroid/1.0"))
            Result.success("API is reachable")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchUserProfile(): Result<UserProfileRO> {
        // Declared outside the try so the catch can read the body of a response that did arrive;
        // if the get itself throws, it stays null and body becomes "No body".
        var response: HttpClient.Response? = null
        return try {
            val url = getBaseUrl() + "/users/profile"
            Log.d("FortressApiService", "Fetch User Profile: $url")

            response = HttpClient.get(url, getAuthHeaders())

            if (response.statusCode in 200..299) {
                Result.success(HttpClient.json.decodeFromString<UserProfileRO>(response.bodyAsText()))
            } else {
                // Non-2xx statuses are thrown so that HTTP errors and decode errors share the same
                // handling in the catch.
                throw Exception(response.bodyAsText())
            }
        } catch (e: Exception) {

            val body = response?.bodyAsText() ?: "No body"

            if (body.contains("ORG_NOT_VERIFIED")) {
                val jsonElement = kotlin.runCatching { Json.parseToJsonElement(body) }.getOrNull()

                // Falls back to the whole body when it is not JSON, when detail or message is
                // absent, or when detail is not a JSON object.
                val message = kotlin.runCatching {
                    jsonElement?.jsonObject?.get("detail")?.jsonObject?.get("message")?.jsonPrimitive?.content
                }.getOrNull() ?: body

                // Read from detail in the same way as the message, and null when it is absent or
                // the body is not JSON.
                val ownerId = kotlin.runCatching { jsonElement?.jsonObject?.get("detail")?.jsonObject?.get("owner_id")?.jsonPrimitive?.content }.getOrNull()
                // The profile id comes from the current bearer token and is null when no token is
                // set or the token is not a JWT, such as an API key.
                val profileId = bearerToken?.let { kotlin.runCatching { JWT(it).profileId }.getOrNull() }

                // current user owns the organization
                if (profileId == ownerId) {
                    // Two nulls compare equal here, so with no usable token and no owner_id, this
                    // owner message is returned.
                    Result.failure<UserProfileRO>(OrgNotVerifiedException("Please check your email to verify the organization."))
                }
                else {
                    // Otherwise the server's detail message, or the whole body, is passed on to
                    // the caller.
                    Result.failure(OrgNotVerifiedException(message))
                }

            }
            else {
                Log.d("FortressApiService", "Failed to fetch profile: $body")
                Result.failure(e)
            }
        }

    }

    override suspend fun fetchOrganization(organizationId: String): Result<OrganizationRO> {
        var response: HttpClient.Response? = null
        return try {
            val url = getBaseUrl() + "/organizations/" + organizationId
            Log.d("FortressApiService", "Fetch Organization: $url")

            // Kept in the outer variable so a failed decode can log the body that was received.
            response = HttpClient.get(url, getAuthHeaders())
            Result.success(HttpClient.json.decodeFromString<OrganizationRO>(response.bodyAsText()))
        } catch (e: Exception) {
            val body = response?.bodyAsText() ?: "No body"
            Log.d("FortressApiService", "Failed to fetch organization: $body")
            Result.failure(e)

        }
    }

    companion object
}
