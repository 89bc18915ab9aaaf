package ai.belmelor.core.api

import ai.belmelor.core.api.models.DocumentInputRequest
import ai.belmelor.core.api.models.DocumentRO
import ai.belmelor.core.api.models.JobStatusRO
import ai.belmelor.core.api.models.OrganizationScanLimitsRO
import ai.belmelor.core.api.models.toDocumentInputRequest
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.toJsonObject
import ai.belmelor.core.documents.models.Document
import ai.belmelor.core.documents.models.DocumentInput
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

/**
 * Every call returns a Result: non-2xx responses and thrown exceptions both become a failure
 * instead of being thrown to the caller.
 */
class FortressApiServiceImpl : FortressApiService {
    /**
     * Get job status
     * GET /jobs/:jobId
     */
    override suspend fun getJobStatus(jobId: String): Result<JobStatusRO> {
        return try {
            val url = "${getBaseUrl()}/jobs/$jobId"
            Log.d(TAG, "Get Job Status: $url")

            val response = HttpClient.get(
                url = url,
                headers = getAuthHeaders()
            )

            if (response.isSuccessful()) {
                val responseBody = response.bodyAsText()
                val jobStatus = HttpClient.json.decodeFromString<JobStatusRO>(responseBody)
                Log.d(TAG, "Job status retrieved: ${jobStatus.status} (${jobStatus.progressPercent}%)")
                Result.success(jobStatus)
            } else {
                Log.e(TAG, "Get job status failed: ${response.statusCode}")
                // The failure message holds only the status code, so callers cannot tell error
                // kinds apart from the message text.
                Result.failure(Exception("Failed to get job status: ${response.statusCode}"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Get job status exception", e)
            Result.failure(e)
        }
    }

    companion object {
        private const val TAG = "FortressApiService"
    }

    /**
     * Create document
     * POST /documents
     */
    override suspend fun createDocument(documentInput: DocumentInput): Result<Document> {
        return try {
            val url = "${getBaseUrl()}/documents"
            Log.d(TAG, "Create Document: $url")

            // The DocumentInput is mapped to its request model before encoding, and the JSON
            // string is sent as UTF-8 bytes.
            val requestBody = HttpClient.json.encodeToString(DocumentInputRequest.serializer(), documentInput.toDocumentInputRequest()).toByteArray()

            val response = HttpClient.request(
                method = "POST",
                url = url,
                headers = getAuthHeaders(),
                body = requestBody
            )

            if (response.isSuccessful()) {
                val responseBody = response.bodyAsText()
                val documentResponse = HttpClient.json.decodeFromString<DocumentRO>(responseBody)
                Log.d(TAG, "Document created successfully: ${documentResponse.id}")
                Result.success(documentResponse.toDocument())
            } else {
                // The response body appears only in the log; the failed Result carries just the
                // status code.
                Log.e(TAG, "Document creation failed: ${response.statusCode} - ${response.bodyAsText()}")
                Result.failure(Exception("Failed to create document: ${response.statusCode}"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Document creation exception", e)
            Result.failure(e)
        }
    }

    /**
     * Update document
     * PATCH /documents/:documentId
     */
    override suspend fun updateDocument(
        documentId: String,
        data: Map<String, Any?>
    ): Result<Document> {
        return try {
            val url = "${getBaseUrl()}/documents/$documentId"
            Log.d(TAG, "Update Document: $url")

            // The PATCH body wraps the converted fields under a single "data" key, so {a: 1} is
            // sent as {"data": {"a": 1}}, not as top-level fields.
            val requestBody =
                HttpClient.json.encodeToString(
                    MapSerializer(String.serializer(), JsonObject.serializer()),
                    mapOf("data" to data.toJsonObject())
                ).toByteArray()

            val response = HttpClient.request(
                method = "PATCH",
                url = url,
                headers = getAuthHeaders(),
                body = requestBody
            )

            if (response.isSuccessful()) {
                val responseBody = response.bodyAsText()
                // Unlike createDocument, the response is decoded straight into Document rather
                // than through DocumentRO.
                val documentResponse = HttpClient.json.decodeFromString<Document>(responseBody)
                Log.d(TAG, "Document updated successfully: ${documentResponse.id}")
                Result.success(documentResponse)
            } else {
                Log.e(TAG, "Document update failed: ${response.statusCode} - ${response.bodyAsText()}")
                Result.failure(Exception("Failed to update document: ${response.statusCode}"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Document update exception", e)
            Result.failure(e)
        }
    }

    /**
     * Reads the organization scan limits from GET /account/scan_limit.
     */
    override suspend fun fetchScanLimits(): Result<OrganizationScanLimitsRO> {
        return try {
            val endpoint = "/account/scan_limit"
            // Exceptions thrown by get are logged and returned as a failed Result, like the other
            // calls.
            this.get(endpoint, OrganizationScanLimitsRO::class)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch scan limit", e)
            Result.failure(e)
        }
    }
}
