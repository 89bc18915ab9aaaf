package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentEntryRO
import ai.belmelor.core.api.models.StorageRO
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentEntryStatus
import ai.belmelor.core.shipments.models.ShipmentEntryType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class FortressApiServiceImpl : FortressApiService {

    companion object

    /**
     * Uploads the file first, then creates the entry that points at it through the returned
     * storage key. A failed upload means no entry is created. Either failure is returned in the
     * Result, not thrown.
     */
    override suspend fun uploadShipmentEntry(
        organizationId: String,
        shipmentId: String,
        shipmentScanId: String,
        fileName: String,
        data: ByteArray,
        type: ShipmentEntryType,
        status: ShipmentEntryStatus?,
        createdById: String,
    ): Result<Pair<StorageRO, ShipmentEntryRO>> {
        return try {
            val uploadResult = uploadShipmentEntryFile(organizationId, shipmentScanId, fileName, data, type)
            if (uploadResult.isFailure) {
                return Result.failure(uploadResult.exceptionOrNull() ?: Exception("Storage upload failed"))
            }
            // A Result that is not a failure holds a StorageRO here, so this is non-null.
            val storageRO = uploadResult.getOrNull()!!

            // storageRO.key becomes the entry's storage_path, so this call has to wait for the
            // upload.
            val entryResult = createShipmentEntry(
                shipmentId,
                shipmentScanId,
                type,
                fileName,
                status?.value,
                storageRO.key,
                createdById = createdById,
            )
            if (entryResult.isFailure) {
                return Result.failure(entryResult.exceptionOrNull() ?: Exception("Entry creation failed"))
            }
            val shipmentEntryRO = entryResult.getOrNull()!!
            Result.success(Pair(storageRO, shipmentEntryRO))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun uploadShipmentEntryFile(
        organizationId: String,
        shipmentScanId: String,
        fileName: String,
        data: ByteArray,
        type: ShipmentEntryType,
    ): Result<StorageRO> {
        return try {
            // Only PLY goes to the pointclouds endpoint as an octet stream. Every other type is
            // sent to images as JPEG.
            val endpoint = if (type == ShipmentEntryType.PLY) "pointclouds" else "images"
            val contentType =
                if (type == ShipmentEntryType.PLY) "application/octet-stream" else "image/jpeg"
            val url =
                "$baseUrl/storage/$endpoint?organization_id=$organizationId&shipment_scan_id=$shipmentScanId"
            Log.d(
                "FortressApiService",
                "Upload Shipment Entry File: $url (type: $type, fileName: $fileName)"
            )
            val response = HttpClient.postMultipart(
                url,
                getAuthHeaders(),
                fileName,
                data,
                contentType,
            )
            if (response.isSuccessful()) {
                val json = response.bodyAsText()
                // A body that does not decode as StorageRO throws, and the catch below turns that
                // into a failure.
                Result.success(HttpClient.json.decodeFromString<StorageRO>(json))
            } else Result.failure(Exception("Storage upload failed: ${response.statusCode}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * storageId and processedAt default to null, so callers that leave them out send no such
     * fields.
     */
    private suspend fun createShipmentEntry(
        shipmentId: String,
        shipmentScanId: String,
        type: ShipmentEntryType,
        title: String,
        status: String?,
        storagePath: String?,
        storageId: String? = null,
        processedAt: String? = null,
        createdById: String,
    ): Result<ShipmentEntryRO> {
        return try {
            // Fields without a value are left out of the request body
            val body =
                mapOf(
                    "shipment_id" to shipmentId,
                    "shipment_scan_id" to shipmentScanId,
                    "type" to type.name.lowercase(),
                    "title" to title,
                    "status" to status,
                    "storage_path" to storagePath,
                    "storage_id" to storageId,
                    "processed_at" to processedAt,
                    "created_by_id" to createdById,
                ).filterValues { it != null }
            val url = "$baseUrl/shipment_entries"
            Log.d("FortressApiService", "Create Shipment Entry: $url")

            val response =
                HttpClient.request(
                    "POST",
                    url,
                    getAuthHeaders(),
                    HttpClient.json.encodeToString(body).encodeToByteArray(),
                )
            if (response.isSuccessful()) {
                val json = response.bodyAsText()
                Result.success(HttpClient.json.decodeFromString<ShipmentEntryRO>(json))
            } else Result.failure(Exception("Entry creation failed: ${response.statusCode}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
