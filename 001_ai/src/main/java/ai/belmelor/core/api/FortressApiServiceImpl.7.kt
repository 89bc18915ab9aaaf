/*
 * Wraps backend storage, processing and sharing endpoints as suspend calls that return Result
 * instead of throwing. Every method builds a URL from baseUrl, logs it, and sends it through
 * HttpClient with the headers from getAuthHeaders(). The response is then returned as raw bytes or
 * decoded from JSON. Any exception raised along the way, including a JSON decode error, is caught
 * and returned as Result.failure.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentSharingRO
import ai.belmelor.core.api.models.SnapshotsRO
import ai.belmelor.core.common.Log

class FortressApiServiceImpl : FortressApiService {

    companion object

    /**
     * onProgress may be null and is passed unchanged to HttpClient.downloadBinary. On success the
     * whole body is returned as one ByteArray.
     */
    override suspend fun downloadPLYFile(
        storageKey: String,
        onProgress: (suspend (Long, Long) -> Unit)?
    ): Result<ByteArray> = try {
        val url = "$baseUrl/storage/pointclouds/$storageKey"
        Log.d("FortressApiService", "Download PLY File: $url")
        val response = HttpClient.downloadBinary(url, getAuthHeaders(), onProgress)
        if (response.isSuccessful) {
            Result.success(response.body)
        } else {
            // Only the status code goes into the failure message; the body is not read.
            Result.failure(Exception("PLY download failed: ${response.statusCode}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ========================================================================
    // Snapshot Registration
    // ========================================================================

    override suspend fun uploadShipmentScanZip(
        organizationId: String,
        shipmentId: String,
        shipmentScanId: String,
        data: ByteArray
    ): Result<SnapshotsRO> = try {
        // The three ids are interpolated into the query string exactly as they are given.
        val url = "$baseUrl/storage/zips?organization_id=$organizationId&shipment_id=$shipmentId&shipment_scan_id=$shipmentScanId"
        Log.d("FortressApiService", "Upload Shipment Scan Zip: $url")
        // The bytes are sent as one multipart part named snapshots.zip with content type
        // application/zip.
        val response = HttpClient.postMultipart(url, getAuthHeaders(), "snapshots.zip", data, "application/zip")
        if (response.isSuccessful) {
            val bodyStr = response.bodyAsText()
            // If the body is not valid SnapshotsRO JSON, decodeFromString throws, and the catch
            // below turns that into a failure.
            Result.success(HttpClient.json.decodeFromString<SnapshotsRO>(bodyStr))
        } else {
            Result.failure(Exception("Snapshot zip upload failed: ${response.statusCode}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ========================================================================
    // Cloud Processing
    // ========================================================================

    override suspend fun queueProcessingJob(
        shipmentId: String,
        shipmentScanId: String,
        data: ByteArray
    ): Result<SnapshotsRO> = try {
        // Posts the same snapshots.zip multipart part as the upload but to the processing queue,
        // with no organization id.
        val url = "$baseUrl/storage/queue-cloud-processing?shipment_id=$shipmentId&shipment_scan_id=$shipmentScanId"
        Log.d("FortressApiService", "Queue Processing Job: $url")
        val response = HttpClient.postMultipart(url, getAuthHeaders(), "snapshots.zip", data, "application/zip")
        if (response.isSuccessful) {
            val bodyStr = response.bodyAsText()
            Result.success(HttpClient.json.decodeFromString<SnapshotsRO>(bodyStr))
        } else {
            // The response body is added to the status code so the server's reason shows up in the
            // failure.
            Result.failure(Exception("Queue processing job failed: ${response.statusCode}, ${response.bodyAsText()}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ========================================================================
    // Shares
    // ========================================================================

    override suspend fun fetchShipmentSharedRecords(): Result<List<ShipmentSharingRO>> = try {
        val url = "$baseUrl/sharing/sharing_links_created"
        Log.d("FortressApiService", "Fetch Shipment Shared Records: $url")
        val response = HttpClient.get(url, getAuthHeaders())
        // The body is decoded whatever the status. A body that is not a JSON list makes decoding
        // throw, which becomes a failure.
        val bodyStr = response.bodyAsText()
        Result.success(HttpClient.json.decodeFromString<List<ShipmentSharingRO>>(bodyStr))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Identical in shape to the method above; only the endpoint path differs.
     */
    override suspend fun fetchShipmentSharedWithMeRecords(): Result<List<ShipmentSharingRO>> = try {
        val url = "$baseUrl/sharing/self"
        Log.d("FortressApiService", "Fetch Shipment Shared With Me Records: $url")
        val response = HttpClient.get(url, getAuthHeaders())
        val bodyStr = response.bodyAsText()
        Result.success(HttpClient.json.decodeFromString<List<ShipmentSharingRO>>(bodyStr))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
