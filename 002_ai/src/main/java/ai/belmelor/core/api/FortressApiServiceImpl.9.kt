package ai.belmelor.core.api

import ai.belmelor.core.api.models.ApiVersioning
import ai.belmelor.core.api.models.ApiVersioningRO
import ai.belmelor.core.api.models.ArchiveShipmentRequest
import ai.belmelor.core.api.models.ArchiveShipmentScanRequest
import ai.belmelor.core.api.models.DocumentUploadRO
import ai.belmelor.core.api.models.ShipmentRO
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest
import ai.belmelor.core.api.models.UpdateShipmentTitleRequest
import ai.belmelor.core.api.models.UserProfileRO
import ai.belmelor.core.common.Log
import kotlin.time.Clock
import kotlinx.serialization.builtins.ListSerializer

/**
 * Each call wraps its own errors and returns them as a Result failure, so callers never see an
 * exception from here.
 */
class FortressApiServiceImpl : FortressApiService {

    companion object {
        private const val TAG = "FortressApiService"
    }

    override suspend fun fetchOrganizationMembers(
        profileId: String,
        organizationId: String
    ): Result<List<UserProfileRO>> {
        return try {
            val url = "${getBaseUrl()}/organizations/members?requesting_user_id=$profileId&org_id=$organizationId"
            Log.d(TAG, "Fetch Organization Members: $url")

            val response = HttpClient.get(url, getAuthHeaders())
            val jsonStr = response.bodyAsText()
            // The HTTP status is never checked. An error body that is not a member list fails to
            // decode and comes back as a failure.
            val members = HttpClient.json.decodeFromString(ListSerializer(UserProfileRO.serializer()), jsonStr)

            Result.success(members)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun renameShipment(
        shipmentId: String,
        updatedById: String,
        newTitle: String
    ): Result<ShipmentRO> {
        val body = UpdateShipmentTitleRequest(
            updatedById,
            newTitle
        )
        return patchShipment(shipmentId, body, "Rename Shipment")
    }

    override suspend fun archiveShipment(
        shipmentId: String,
        updatedById: String,
        archived: Boolean
    ): Result<ShipmentRO> {
        // Archiving sends the current instant as an ISO-8601 UTC string. Unarchiving sends null
        // for archivedAt.
        val archivedAt = if (archived) {
            @OptIn(kotlin.time.ExperimentalTime::class)
            Clock.System.now().toString()
        } else null

        val body = ArchiveShipmentRequest(
            updatedById,
            archivedAt
        )
        return patchShipment(shipmentId, body, "Archive Shipment (archived=$archived)")
    }

    override suspend fun archiveShipmentScan(
        shipmentScanId: String,
        updatedById: String,
        archived: Boolean
    ): Result<ShipmentScanRO> {
        val archivedAt = if (archived) {
            @OptIn(kotlin.time.ExperimentalTime::class)
            Clock.System.now().toString()
        } else null

        // Declared as the base request type, which is the type updateShipmentScan is called with
        // here.
        val body: UpdateShipmentScanBaseRequest = ArchiveShipmentScanRequest(
            updatedById,
            archivedAt
        )
        return updateShipmentScan(shipmentScanId, body)
    }

    override suspend fun fetchApiVersions(): Result<ApiVersioning> {
        return try {
            val url = "${getBaseUrl()}/version"
            Log.d(TAG, "Fetch API Versions: $url")

            val response = HttpClient.get(url, getAuthHeaders())

            val jsonString = response.bodyAsText()
            val apiVersionsRO = ApiVersioningRO.parse(jsonString)

            // A null from parse means the body could not be read as version data. The raw body is
            // logged to help diagnose it.
            if (apiVersionsRO != null) {
                Log.d(TAG, "API Versions Parsed: ${apiVersionsRO.versions.size} services found.")
                Result.success(apiVersionsRO.toApiVersioning())
            } else {
                Log.e(TAG, "Failed to parse API versions JSON string: $jsonString")
                Result.failure(Exception("Failed to parse API versions response."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // MARK: - LLM / Document Processing

    override suspend fun uploadDocument(
        scanId: String,
        imageData: ByteArray
    ): Result<DocumentUploadRO> {
        return try {
            val url = "${getBaseUrl()}/llm/pick-ticket/upload"
            Log.d(TAG, "Upload Document For Processing: $url")

            // The file name and MIME type are fixed, so imageData must hold JPEG bytes. The scan
            // id goes as a form field next to the file.
            val response = HttpClient.postMultipart(
                url,
                getAuthHeaders(),
                "pick_ticket.jpg",
                imageData,
                "image/jpeg",
                mapOf("scan_id" to scanId)
            )

            // Only a successful response is decoded. Otherwise the status and body are put into
            // the failure message.
            if (response.isSuccessful) {
                val uploadResponse = HttpClient.json.decodeFromString<DocumentUploadRO>(
                    response.bodyAsText()
                )
                // Success means processing has started and returned a job id, not that it has
                // finished.
                Log.d(TAG, "Document processing started successfully: ${uploadResponse.jobId}")
                Result.success(uploadResponse)
            } else {
                Log.e(TAG, "Document processing failed: ${response.statusCode} - ${response.bodyAsText()}")
                Result.failure(Exception("Failed to start document processing: ${response.statusCode}. Error: ${response.bodyAsText()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Document upload exception", e)
            Result.failure(e)
        }
    }
}
