package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentSharingRO
import ai.belmelor.core.api.models.SnapshotsRO
import ai.belmelor.core.common.Log
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Fortress API implementation using KMP HttpClient.
 */
class FortressApiServiceImpl : FortressApiService {

    companion object {
        private const val TAG = "FortressApiService"

        /**
         * Default expiration date for share links that are created without an expiration date.
         */
        private const val NEVER_EXPIRES_ON = "2099-12-31T23:59:59Z"
    }

    /**
     * Uploads the zipped snapshots as multipart and returns the parsed SnapshotsRO. Any exception,
     * including a decode error, is returned as Result.failure rather than thrown.
     */
    override suspend fun queueProcessingJob(
        shipmentId: String,
        shipmentScanId: String,
        data: ByteArray
    ): Result<SnapshotsRO> {
        return try {
            val url = buildString {
                append(baseUrl)
                append("/storage/queue-cloud-processing")
                append("?shipment_id=$shipmentId")
                append("&shipment_scan_id=$shipmentScanId")
            }

            Log.d(TAG, "Queue Processing Job: $url")
            val response = HttpClient.postMultipart(
                url = url,
                headers = getAuthHeaders(),
                fileFieldName = "snapshots.zip",
                fileData = data,
                mimeType = "application/zip"
            )

            // Logged once the upload call returns, before the status is checked, so it also
            // appears for rejected uploads.
            Log.d(TAG, "Queue Processing Job Uploaded | byte size: ${data.size}")
            if (response.isSuccessful) {
                val apiResult = HttpClient.json.decodeFromString<SnapshotsRO>(response.bodyAsText())
                Result.success(apiResult)
            } else {
                Result.failure(Exception("Queue processing job failed: ${response.statusCode}, ${response.bodyAsText()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchShipmentSharedRecords(): Result<List<ShipmentSharingRO>> {
        return try {
            val url = "$baseUrl/sharing/sharing_links_created"
            Log.d(TAG, "Fetch Shipment Shared Records: $url")
            val response = HttpClient.get(url, getAuthHeaders())
            // The body is decoded without checking the status. A response that is not a list of
            // ShipmentSharingRO throws here and is returned as a failure by the catch.
            Result.success(
                HttpClient.json.decodeFromString<List<ShipmentSharingRO>>(response.bodyAsText())
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchShipmentSharedWithMeRecords(): Result<List<ShipmentSharingRO>> {
        return try {
            val url = "$baseUrl/sharing/self"
            Log.d(TAG, "Fetch Shipment Shared With Me Records: $url")
            val response = HttpClient.get(url, getAuthHeaders())
            Result.success(
                HttpClient.json.decodeFromString<List<ShipmentSharingRO>>(response.bodyAsText())
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createShipmentSharingRecord(
        userId: String,
        shipmentId: String,
        recipientEmail: String,
        expiration: String?
    ): Result<ShipmentSharingRO> {
        return try {
            val queryParams = buildString {
                append("shipment_id=$shipmentId")
                append("&recipient_email=${recipientEmail.encodeURLParameter()}")
                append("&user_id=${userId}")
                // A null expiration is sent as NEVER_EXPIRES_ON, so the server always receives an
                // expiration. The timestamp is URL-encoded because it contains ':' characters.
                append("&expiration=${(expiration ?: NEVER_EXPIRES_ON).encodeURLParameter()}")
            }

            val url = "$baseUrl/sharing/share_link_with_email?$queryParams"
            Log.d(TAG, "Create Shipment Sharing Record: $url")
            val response = HttpClient.request(
                method = "POST",
                url = url,
                headers = getAuthHeaders(),
                body = HttpClient.json.encodeToString("").encodeToByteArray()
            )
            if (response.isSuccessful) {
                val apiResult = HttpClient.json.decodeFromString<ShipmentSharingRO>(response.bodyAsText())
                Result.success(apiResult)
            } else {
                // Only the status code is reported here. The response body is not read.
                Result.failure(Exception("Failed to create sharing record: ${response.statusCode}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
