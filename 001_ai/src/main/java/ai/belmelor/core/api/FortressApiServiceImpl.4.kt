/*
 * Sends shipment updates and capture uploads to a REST backend through HttpClient, using JSON
 * bodies and per-call auth headers. Each public method returns a Result instead of throwing, with
 * exceptions caught and wrapped as failures. An entry upload is two steps: the file goes to
 * storage first, and only a successful storage record leads to a shipment entry that refers to it
 * by its storage key.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.BarcodeItemRO
import ai.belmelor.core.api.models.ShipmentEntryRO
import ai.belmelor.core.api.models.ShipmentRO
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.api.models.StorageRO
import ai.belmelor.core.api.models.UpdateShipmentBarcodesRequest
import ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentEntryType

/**
 * baseUrl is the prefix of each URL built in this class.
 */
class FortressApiServiceImpl(
    val baseUrl: String,
    private val jwtToken: String,
    private val organizationAlias: String
) : FortressApiService {

    companion object {
        private const val TAG = "FortressApiService"
    }

    override suspend fun updateShipmentBarcodes(
        shipmentId: String,
        updatedById: String,
        barcodesDto: Map<String, List<BarcodeItemRO>>
    ): Result<ShipmentRO> {
        // Wraps the updater id and the barcode map in one request body, then hands it to
        // patchShipment with a label string.
        val request = UpdateShipmentBarcodesRequest(updatedById, barcodesDto)
        return patchShipment(shipmentId, request, "Update Shipment Barcodes")
    }

    override suspend fun updateShipmentScan(
        scanId: String,
        body: UpdateShipmentScanBaseRequest
    ): Result<ShipmentScanRO> = try {
        // The whole body is a try expression, so encoding, network and decoding errors all come
        // back as Result.failure.
        val url = "$baseUrl/shipment_scans/$scanId"
        Log.d(TAG, "Update Shipment Scan Dimensions: $url")
        val bodyText = HttpClient.json.encodeToString(UpdateShipmentScanBaseRequest.serializer(), body)
        val response = HttpClient.request("PATCH", url, getAuthHeaders(), bodyText.encodeToByteArray())
        // A non-success status is thrown here, and the catch below turns it into a failure whose
        // message carries the status code.
        if (!response.isSuccessful) throw Exception("Shipment scan update failed: ${response.statusCode}")
        Result.success(HttpClient.json.decodeFromString(ShipmentScanRO.serializer(), response.bodyAsText()))
    } catch (e: Exception) {
        Result.failure(e)
    }


    override suspend fun uploadShipmentEntry(
        organizationId: String,
        shipmentId: String,
        shipmentScanId: String,
        fileName: String,
        data: ByteArray,
        type: ShipmentEntryType,
        createdById: String
    ): Result<Pair<StorageRO, ShipmentEntryRO>> {
        // Either step failing returns at once, so no shipment entry is created when the storage
        // upload fails.
        val storageResult = try {
            uploadShipmentEntryFile(organizationId, shipmentScanId, fileName, data, type)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        if (storageResult.isFailure) return Result.failure(storageResult.exceptionOrNull() ?: Exception("Storage upload failed"))
        // Not null here, because the failure case has already returned.
        val storageRO = storageResult.getOrNull()!!
        val entryResult = try {
            // The new entry is linked to the uploaded file through storageRO.key.
            createShipmentEntry(shipmentId, shipmentScanId, type, fileName, null, storageRO.key, null, null, createdById)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        if (entryResult.isFailure) return Result.failure(entryResult.exceptionOrNull() ?: Exception("Entry creation failed"))
        // On success the caller gets both the storage record and the entry record as a pair.
        return Result.success(storageRO to entryResult.getOrNull()!!)
    }

    // ── PRIVATE HELPERS ───────────────────────────────────────────────────────

    /** Upload file bytes to storage, return storage record. */
    private suspend fun uploadShipmentEntryFile(
        organizationId: String,
        shipmentScanId: String,
        fileName: String,
        data: ByteArray,
        type: ShipmentEntryType
    ): Result<StorageRO> = try {
        // Only PLY picks the pointclouds endpoint with an octet-stream type; every other type, for
        // example a photo, goes to images as image/jpeg.
        val endpoint = when (type) {
            ShipmentEntryType.PLY -> "pointclouds"
            else -> "images"
        }

        val mimeType = when (type) {
            ShipmentEntryType.PLY -> "application/octet-stream"
            else -> "image/jpeg"
        }

        val url = "$baseUrl/storage/$endpoint?organization_id=$organizationId&shipment_scan_id=$shipmentScanId"

        Log.d(TAG, "Upload Shipment Entry File: $url (type: $type, fileName: $fileName)")

        // Sends the bytes as a multipart POST, and the storage record is decoded from the response
        // body only on success.
        val response = HttpClient.postMultipart(url, getAuthHeaders(), fileName, data, mimeType)
        if (response.isSuccessful) {
            Result.success(HttpClient.json.decodeFromString(StorageRO.serializer(), response.bodyAsText()))
        } else {
            Result.failure(Exception("Storage upload failed: ${response.statusCode}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
