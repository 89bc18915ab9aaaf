package ai.belmelor.core.api

import ai.belmelor.core.api.models.OrganizationScanLimitsRO
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.toJsonObject
import ai.belmelor.core.documents.models.Document
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// This file shows part 10 of 10 of FortressApiServiceImpl, the class that implements
// FortressApiService. This part holds the document update and scan limit fetch operations.
// Members used here and declared in other parts:
//   fun getBaseUrl(): String
//   fun getAuthHeaders(s: String? = null): Map<String, String>
//   suspend fun <T : Any> get(endpoint: String, responseCast: KClass<T>): Result<T>
class FortressApiServiceImpl : FortressApiService {

    companion object {

    }
    /**
     * Errors are never thrown to the caller: a non-success status or any exception comes back as
     * Result.failure.
     */
    override suspend fun updateDocument(documentId: String, data: Map<String, Any>): Result<Document> {
        return try {
            val url = "${getBaseUrl()}/documents/$documentId"
            Log.d("FortressApiService", "Update Document: $url")

            val headers = getAuthHeaders()

            // kotlinx.serialization cannot encode values typed as Any, so the map is turned into a
            // JsonObject first and sent nested under a "data" key.
            val body = mapOf("data" to data.toJsonObject())
            val bodyJson = HttpClient.json.encodeToString(body)
            val bodyBytes = bodyJson.encodeToByteArray()

            val response = HttpClient.request(
                method = "PATCH",
                url = url,
                headers = headers,
                body = bodyBytes
            )

            if (response.isSuccessful) {
                val responseBody = response.bodyAsText()
                val document = HttpClient.json.decodeFromString<Document>(responseBody)
                Log.d("FortressApiService", "Document updated successfully: ${document.id}")
                Result.success(document)
            } else {
                // The response body is read here only for the log; the returned exception carries
                // just the status code.
                Log.e("FortressApiService", "Document update failed: ${response.statusCode} - ${response.bodyAsText()}")
                Result.failure(Exception("Failed to update document: ${response.statusCode}"))
            }
        } catch (e: Exception) {
            Log.e("FortressApiService", "Document update exception", e)
            Result.failure(e)
        }
    }

    override suspend fun fetchScanLimits(): Result<OrganizationScanLimitsRO> {
        return try {
            // The catch covers exceptions that get throws rather than returning as a failure.
            val endpoint = "/account/scan_limit"
            get(endpoint, OrganizationScanLimitsRO::class)
        } catch (e: Exception) {
            Log.e("FortressApiService", "Failed to fetch scan limit", e)
            Result.failure(e)
        }
    }

    // ===== Utilities =====

    override fun overrideBearerToken(token: String?) {
        super.overrideBearerToken(token)
    }
}
