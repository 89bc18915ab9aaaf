package ai.belmelor.core.api

import ai.belmelor.core.api.models.BarcodeItemRO
import ai.belmelor.core.api.models.CreateShipmentScanRequest
import ai.belmelor.core.api.models.ShipmentRO
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.api.models.UpdateShipmentBarcodesRequest
import ai.belmelor.core.api.models.UpdateShipmentRequest
import ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest
import ai.belmelor.core.common.Log

/**
 * Each call returns a Result instead of throwing. Non-success statuses and any exception raised
 * during the call become Result.failure.
 */
class FortressApiServiceImpl : FortressApiService {

    // ==================== Shipment Scans ====================

    override suspend fun createShipmentScan(request: CreateShipmentScanRequest): Result<ShipmentScanRO> {
        return try {
            val url = "${getBaseUrl()}/shipment_scans"
            Log.d("FortressApiService", "Create Shipment Scan: $url")
            val body = HttpClient.json.encodeToString(CreateShipmentScanRequest.serializer(), request)
                .encodeToByteArray()
            val response = HttpClient.request("POST", url, getAuthHeaders(), body)
            if (response.isSuccessful()) {
                val jsonStr = response.bodyAsText()
                val shipmentScan = HttpClient.json.decodeFromString(ShipmentScanRO.serializer(), jsonStr)
                // Validate required fields
                if (shipmentScan.id.isBlank() || shipmentScan.shipment_id.isBlank()) {
                    // A response that decodes but has a blank id or shipment_id still counts as a
                    // failure, so a success always carries both fields non-blank.
                    Result.failure(Exception("Invalid shipment scan response: missing required fields"))
                } else {
                    Result.success(shipmentScan)
                }
            } else {
                Log.e(
                    "FortressApiService",
                    "Create Shipment Scan Error: ${response.statusCode} - ${response.bodyAsText()}"
                )
                Result.failure(Exception("API Error: ${response.statusCode} - ${response.bodyAsText()}"))
            }
        } catch (e: Exception) {
            // Decode and transport errors are wrapped with this operation's context, and the
            // original is kept as the cause.
            Result.failure(Exception("Failed to create shipment scan: ${e.message}", e))
        }
    }

    // ==================== Shipments ====================

    /**
     * Shared HTTP PATCH executor for shipments endpoint
     */
    override suspend fun patchShipment(
        shipmentId: String,
        request: UpdateShipmentRequest,
        operationName: String
    ): Result<ShipmentRO> {
        return try {
            val url = "${getBaseUrl()}/shipments/$shipmentId"
            // operationName labels both the debug log and the failure message, so callers choose
            // how errors read.
            Log.d("FortressApiService", "$operationName: $url")
            val body = HttpClient.json.encodeToString(UpdateShipmentRequest.serializer(), request)
                .encodeToByteArray()
            val response = HttpClient.request("PATCH", url, getAuthHeaders(), body)

            if (response.isSuccessful()) {
                Result.success(HttpClient.json.decodeFromString(ShipmentRO.serializer(), response.bodyAsText()))
            } else {
                Log.e("FortressApiService", "$operationName failed: ${response.statusCode} - ${response.bodyAsText()}")
                // The failure message carries only the status code, while the response body goes
                // to the error log above.
                Result.failure(Exception("$operationName failed: ${response.statusCode}"))
            }
        } catch (e: Exception) {
            // Exceptions are returned as they are, not wrapped as in createShipmentScan.
            Result.failure(e)
        }
    }

    // ======================== Shipment Specific Methods ===========================
    override suspend fun updateShipmentBarcodes(
        shipmentId: String,
        updatedById: String,
        barcodesDto: Map<String, List<BarcodeItemRO>>
    ): Result<ShipmentRO> {
        val request = UpdateShipmentBarcodesRequest(
            updated_by_id = updatedById,
            barcodes_data = barcodesDto
        )
        // This goes through the shared PATCH path, so the body is encoded with
        // UpdateShipmentRequest's serializer.
        return patchShipment(shipmentId, request, "Update Shipment Barcodes")
    }

    override suspend fun updateShipmentScan(
        scanId: String,
        body: UpdateShipmentScanBaseRequest
    ): Result<ShipmentScanRO> {
        return try {
            val url = "${getBaseUrl()}/shipment_scans/$scanId"

            Log.d("FortressApiService", "Update Shipment Scan Dimensions: $url")
            val requestBodyJson = HttpClient.json.encodeToString(UpdateShipmentScanBaseRequest.serializer(), body)

            val response = HttpClient.request(
                method = "PATCH",
                url = url,
                headers = getAuthHeaders(),
                body = requestBodyJson.encodeToByteArray()
            )

            val dto = HttpClient.json.decodeFromString(ShipmentScanRO.serializer(), response.bodyAsText())
            Result.success(dto)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    companion object
}
