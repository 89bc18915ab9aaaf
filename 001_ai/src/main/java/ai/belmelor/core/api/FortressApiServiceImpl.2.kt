/*
 * Fetches the user profile, one organization and shipments with HTTP GET, and decodes each JSON
 * body with HttpClient.json into a Result, so failures are returned rather than thrown. Each call
 * builds its URL from getBaseUrl() plus a fixed path and sends getAuthHeaders(). Only the profile
 * call turns an ORG_NOT_VERIFIED error body into OrgNotVerifiedException, and it uses the profile
 * id from bearerToken to choose the message.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.exceptions.OrgNotVerifiedException
import ai.belmelor.core.api.models.OrganizationRO
import ai.belmelor.core.api.models.ShipmentWithSharingRO
import ai.belmelor.core.api.models.UserProfileRO
import ai.belmelor.core.auth.JWT
import ai.belmelor.core.common.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FortressApiServiceImpl : FortressApiService {

    companion object {
        private const val PATH_USER_PROFILE = "/users/profile"
        private const val PATH_ORGANIZATIONS = "/organizations"
        private const val PATH_SHIPMENTS = "/shipments"
    }

    /**
     * Read only by fetchUserProfile, which decodes it as a JWT to get the caller's profile id for
     * the owner comparison.
     */
    private var bearerToken: String? = null

    override suspend fun fetchUserProfile(): Result<UserProfileRO> {
        // Keeps the response so the catch block can read its body. It stays null if HttpClient.get
        // itself throws, and the body then reads as "No body".
        var responseText: HttpClient.Response? = null
        return try {
            val url = "${getBaseUrl()}$PATH_USER_PROFILE"
            Log.d("FortressApiService", "Fetch User Profile: $url")
            val response  = HttpClient.get(url, getAuthHeaders())
            responseText = response
            // A non-2xx status throws with the body text, which sends control into the catch block
            // where that body is checked for ORG_NOT_VERIFIED.
            if (response.statusCode !in 200..299) {
                throw Exception(response.bodyAsText())
            }
            val jsonStr = response.bodyAsText()
            Result.success(HttpClient.json.decodeFromString(UserProfileRO.serializer(), jsonStr))
        } catch (e: Exception) {
            val body = responseText?.bodyAsText() ?: "No body"
            if (body.contains("ORG_NOT_VERIFIED")) {
                // Each field is read inside runCatching. A body that is not JSON, or has no detail
                // object, falls back to the raw body as the message and a null ownerId.
                val jsonRoot = runCatching { Json.parseToJsonElement(body) }.getOrNull()
                val message = runCatching {
                    jsonRoot?.jsonObject?.get("detail")?.jsonObject?.get("message")?.jsonPrimitive?.content
                }.getOrNull() ?: body
                val ownerId = runCatching {
                    jsonRoot?.jsonObject?.get("detail")?.jsonObject?.get("owner_id")?.jsonPrimitive?.content
                }.getOrNull()
                // A profile id that matches the organization's owner id gets the email hint. A
                // missing token (or one that is not a JWT) and a missing owner_id compare equal as
                // null, so that case gets the hint too.
                val profileId = bearerToken?.let { runCatching { JWT(it).profileId }.getOrNull() }
                // The organization owner gets a hint to verify it by email
                if (profileId == ownerId) {
                    Result.failure(OrgNotVerifiedException("Please check your email to verify the organization."))
                } else {
                    Result.failure(OrgNotVerifiedException(message))
                }
            } else {
                Log.d("FortressApiService", "Failed to fetch profile: $body")
                Result.failure(e)
            }
        }
    }

    override suspend fun fetchOrganization(organizationId: String): Result<OrganizationRO> {
        var responseText: HttpClient.Response? = null
        return try {
            val url = "${getBaseUrl()}$PATH_ORGANIZATIONS/$organizationId"
            Log.d("FortressApiService", "Fetch Organization: $url")
            val response  = HttpClient.get(url, getAuthHeaders())
            responseText = response
            // No status check here: any body goes to the decoder, and a decode failure is logged
            // with the raw body before it is returned.
            val jsonStr = response.bodyAsText()
            Result.success(HttpClient.json.decodeFromString(OrganizationRO.serializer(), jsonStr))
        } catch (e: Exception) {
            val rawResp = responseText?.bodyAsText() ?: "No body"
            Log.d("FortressApiService", "Failed to fetch organization: $rawResp")
            Result.failure(e)
        }
    }

    override suspend fun fetchShipments(updatedAfter: String?, updatedBefore: String?): Result<ShipmentWithSharingRO> {
        return try {
            val queryParams = mutableListOf<String>()
            updatedAfter?.let { queryParams.add("updated_after=$it") }
            updatedBefore?.let { queryParams.add("updated_before=$it") }
            // The query is joined with "&". For example, updatedAfter "A" and updatedBefore "B"
            // give "/shipments?updated_after=A&updated_before=B". If both are null, the URL ends
            // in a bare "?".
            val url = "${getBaseUrl()}$PATH_SHIPMENTS?${queryParams.joinToString("&")}"
            Log.d("FortressApiService", "Fetch Shipments: $url")
            val response  = HttpClient.get(url, getAuthHeaders())
            val jsonStr = response.bodyAsText()
            Result.success(HttpClient.json.decodeFromString(ShipmentWithSharingRO.serializer(), jsonStr))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
