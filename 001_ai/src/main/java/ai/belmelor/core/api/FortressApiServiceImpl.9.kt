/*
 * Wraps four calls to the Fortress HTTP API in Result values: fetching API versions, uploading a
 * pick-ticket image, reading a job's status and creating a document. Each method builds its URL
 * from getBaseUrl(), sends getAuthHeaders(), and decodes the JSON reply. Any exception, whether
 * from the request or from parsing, is caught and returned as Result.failure. The upload reply
 * carries a jobId, and getJobStatus reads the status of a job by id under /jobs/. Version and
 * document replies are converted to domain models before returning; the upload and job-status
 * reply models are returned as they are.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.ApiVersioning
import ai.belmelor.core.api.models.ApiVersioningRO
import ai.belmelor.core.api.models.DocumentInputRequest
import ai.belmelor.core.api.models.DocumentRO
import ai.belmelor.core.api.models.DocumentUploadRO
import ai.belmelor.core.api.models.JobStatusRO
import ai.belmelor.core.api.models.toDocumentInputRequest
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.models.Document
import ai.belmelor.core.documents.models.DocumentInput

// This file shows one part of the FortressApiServiceImpl class: the network calls that
// fetch API versions, upload a pick ticket, read job status and create documents.
// Members used here but declared elsewhere in the class:
//   fun getBaseUrl(): String
//   fun getAuthHeaders(s: String? = null): Map<String, String>
class FortressApiServiceImpl : FortressApiService {

    companion object {
        /**
         * Used as the log tag for every call in this part of the class.
         */
        private const val TAG = "FortressApiService"
    }

    // Version endpoints
    override suspend fun fetchApiVersions(): Result<ApiVersioning> = try {
        val url = "${getBaseUrl()}/version"
        Log.d(TAG, "Fetch API Versions: $url")

        // Only this call skips the isSuccessful check, so every reply body, error or not, goes to
        // ApiVersioningRO.parse, and whether parse returns null decides success.
        val response = HttpClient.get(
            url,
            getAuthHeaders()
        )
        val jsonString: String
        // This inner catch turns failures from reading or parsing the body into Result.failure;
        // the outer catch covers getBaseUrl and the request itself.
        try {
            jsonString = response.bodyAsText()
            val versionData = ApiVersioningRO.parse(jsonString)
            if (versionData != null) {
                Log.d(TAG, "API Versions Parsed: ${versionData.versions.size} services found.")
                Result.success(versionData.toApiVersioning())
            } else {
                // The raw body is logged so an unparseable reply can be inspected.
                Log.e(TAG, "Failed to parse API versions JSON string: $jsonString")
                Result.failure(Exception("Failed to parse API versions response."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    // Document endpoints
    override suspend fun uploadDocument(scanId: String, imageData: ByteArray): Result<DocumentUploadRO> = try {
        val url = "${getBaseUrl()}/llm/pick-ticket/upload"
        Log.d(TAG, "Upload Pick Ticket Document: $url")

        // The file name and MIME type are fixed as a JPEG whatever the bytes are, and scanId goes
        // along as the form field scan_id.
        val response = HttpClient.postMultipart(
            url = url,
            headers = getAuthHeaders(),
            fileName = "pick_ticket.jpg",
            fileData = imageData,
            mimeType = "image/jpeg",
            extraFields = mapOf("scan_id" to scanId),
        )

        if (response.isSuccessful) {
            // Malformed or mismatched JSON throws here and reaches the outer catch as a failure.
            val uploadResponse = HttpClient.json.decodeFromString<DocumentUploadRO>(response.bodyAsText())
            Log.d(TAG, "Pick ticket uploaded successfully: ${uploadResponse.jobId}")
            Result.success(uploadResponse)
        } else {
            // The failure message carries both the status code and the body text, so callers can
            // show the server's reason.
            val errorMsg = "Failed to upload pick ticket: ${response.statusCode}. Error: ${response.bodyAsText()}"
            Log.e(TAG, "Pick ticket upload failed: ${response.statusCode} - ${response.bodyAsText()}")
            Result.failure(Exception(errorMsg))
        }
    } catch (e: Exception) {
        Log.e(TAG, "Pick ticket upload exception", e)
        Result.failure(e)
    }

    override suspend fun getJobStatus(jobId: String): Result<JobStatusRO> = try {
        // jobId is inserted into the path unencoded; for example, "abc" gives <base>/jobs/abc.
        val url = "${getBaseUrl()}/jobs/$jobId"
        Log.d(TAG, "Get Job Status: $url")

        val response = HttpClient.get(
            url,
            getAuthHeaders()
        )

        if (response.isSuccessful) {
            val jobStatus = HttpClient.json.decodeFromString<JobStatusRO>(response.bodyAsText())
            // Logs a line such as "Job status retrieved: running (40%)".
            Log.d(TAG, "Job status retrieved: ${jobStatus.status} (${jobStatus.progressPercent}%)")
            Result.success(jobStatus)
        } else {
            Log.e(TAG, "Get job status failed: ${response.statusCode}")
            Result.failure(Exception("Failed to get job status: ${response.statusCode}"))
        }
    } catch (e: Exception) {
        Log.e(TAG, "Get job status exception", e)
        Result.failure(e)
    }

    // Document endpoints
    override suspend fun createDocument(documentInput: DocumentInput): Result<Document> = try {
        val url = "${getBaseUrl()}/documents"
        Log.d(TAG, "Create Document: $url")

        // The domain input is mapped to its request model, serialized with the shared json
        // instance, then turned into bytes for the generic request call.
        val requestBody = HttpClient.json.encodeToString(
            DocumentInputRequest.serializer(),
            documentInput.toDocumentInputRequest()
        ).encodeToByteArray()

        // The generic request is used here, with the method given explicitly as POST.
        val response = HttpClient.request(
            "POST",
            url,
            getAuthHeaders(),
            requestBody
        )

        if (response.isSuccessful) {
            val documentResponse = HttpClient.json.decodeFromString<DocumentRO>(response.bodyAsText())
            Log.d(TAG, "Document created successfully: ${documentResponse.id}")
            Result.success(documentResponse.toDocument())
        } else {
            // Unlike the upload path, the returned message holds only the status code; the body
            // appears only in the log.
            val errorMsg = "Failed to create document: ${response.statusCode}"
            Log.e(TAG, "Document creation failed: ${response.statusCode} - ${response.bodyAsText()}")
            Result.failure(Exception(errorMsg))
        }
    } catch (e: Exception) {
        Log.e(TAG, "Document creation exception", e)
        Result.failure(e)
    }

}
