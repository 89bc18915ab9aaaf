/*
 * Implements FortressApiService by sending JSON bodies through HttpClient to shipment endpoints
 * and returning every outcome as a Result rather than throwing. Each method builds a URL from
 * getBaseUrl, takes headers from getAuthHeaders, serializes its request with HttpClient.json,
 * sends it, and decodes a successful response body. The two create calls also reject decoded
 * objects whose identifying fields are blank. HTTP errors become failure messages, and any
 * exception raised along the way is caught and returned as a failure.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.CreateShipmentRequest
import ai.belmelor.core.api.models.CreateShipmentScanRequest
import ai.belmelor.core.api.models.ShipmentRO
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.api.models.UpdateShipmentRequest
import ai.belmelor.core.common.Log

/**
 * Declares no fields, so calls share no state of their own beyond HttpClient and the helper
 * functions they call.
 */
class FortressApiServiceImpl : FortressApiService {

    companion object

    /**
     * Succeeds only when the response is successful and the decoded shipment has a non-blank id
     * and title; for example, a success response with a blank title yields the "missing required
     * fields" failure.
     */
    override suspend fun createShipment(body: CreateShipmentRequest): Result<ShipmentRO> {
        return try {
            val url = "${getBaseUrl()}/shipments"
            Log.d("FortressApiService", "Create Shipment: $url")
            
            val headers = getAuthHeaders()
            val bodyJson = HttpClient.json.encodeToString(CreateShipmentRequest.serializer(), body)
            val requestBody = bodyJson.encodeToByteArray()
            
            val response = HttpClient.request("POST", url, headers, requestBody)

            if (response.isSuccessful) {
                val responseBody = response.bodyAsText()
                val shipment = HttpClient.json.decodeFromString(ShipmentRO.serializer(), responseBody)
                // Validate required fields in response
                if (shipment.id.isNotBlank() && shipment.title.isNotBlank()) {
                    Result.success(shipment)
                } else {
                    Result.failure(Exception("Invalid shipment response: missing required fields"))
                }
            } else {
                // Handle specific HTTP status codes
                if (response.statusCode == 401 || response.statusCode == 403) {
                    Log.w("FortressApiService", "Authentication error ${response.statusCode}")
                }
                
                val errorMessage = when (response.statusCode) {
                    401 -> "Authentication required. Please sign in again."
                    403 -> "Access forbidden. You may have reached the limit of shipments permitted for your organization."
                    // A 404 makes an extra testApiConnectivity call before a message is picked,
                    // and a failed check selects the unreachable-server text instead.
                    404 -> {
                        // Tell a missing endpoint apart from an unreachable server
                        val result = testApiConnectivity()
                        if (result.isSuccess) {
                            "Shipment endpoint not found (404). The API is reachable but the /shipments endpoint may not exist."
                        } else {
                            "API server unreachable. Please check your internet connection."
                        }
                    }
                    // Only exactly 500 gets the server-error text; for example, a 502 falls
                    // through to the else branch as "API Error: 502".
                    500 -> "Server error. Please try again later."
                    else -> "API Error: ${response.statusCode}"
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            // Wraps exceptions from encoding, the request, decoding or the connectivity check and
            // keeps the original as the cause; failures built from HTTP statuses above never get
            // this prefix.
            Result.failure(Exception("Failed to create shipment: ${e.message}", e))
        }
    }

    /**
     * Posts to /shipment_scans and accepts the decoded scan only when both id and shipment_id are
     * non-blank.
     */
    override suspend fun createShipmentScan(request: CreateShipmentScanRequest): Result<ShipmentScanRO> {
        return try {
            val url = "${getBaseUrl()}/shipment_scans"
            Log.d("FortressApiService", "Create Shipment Scan: $url")
            
            val headers = getAuthHeaders()
            val bodyJson = HttpClient.json.encodeToString(CreateShipmentScanRequest.serializer(), request)
            val requestBody = bodyJson.encodeToByteArray()
            
            val response = HttpClient.request("POST", url, headers, requestBody)

            if (response.isSuccessful) {
                val responseBody = response.bodyAsText()
                val shipmentScan = HttpClient.json.decodeFromString(ShipmentScanRO.serializer(), responseBody)
                // Validate required fields in response
                if (shipmentScan.id.isNotBlank() && shipmentScan.shipment_id.isNotBlank()) {
                    Result.success(shipmentScan)
                } else {
                    Result.failure(Exception("Invalid shipment scan response: missing required fields"))
                }
            } else {
                // Unlike createShipment, there is no per-status mapping: the status and raw body
                // go into both the log and the failure message.
                Log.e("FortressApiService", "Create Shipment Scan Error: ${response.statusCode} - ${response.bodyAsText()}")
                Result.failure(Exception("API Error: ${response.statusCode} - ${response.bodyAsText()}"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Failed to create shipment scan: ${e.message}", e))
        }
    }

    /**
     * Sends a PATCH to /shipments/{shipmentId}, inserting shipmentId into the path unchanged;
     * operationName only labels the logs and failure messages, and the decoded response gets no
     * field checks.
     */
    override suspend fun patchShipment(shipmentId: String, request: UpdateShipmentRequest, operationName: String): Result<ShipmentRO> {
        return try {
            val url = "${getBaseUrl()}/shipments/$shipmentId"
            Log.d("FortressApiService", "$operationName: $url")

            val headers = getAuthHeaders()
            val bodyJson = HttpClient.json.encodeToString(UpdateShipmentRequest.serializer(), request)
            val requestBody = bodyJson.encodeToByteArray()

            val response = HttpClient.request("PATCH", url, headers, requestBody)

            if (response.isSuccessful) {
                val responseBody = response.bodyAsText()
                Result.success(HttpClient.json.decodeFromString(ShipmentRO.serializer(), responseBody))
            } else {
                Log.e("FortressApiService", "$operationName failed: ${response.statusCode} - ${response.bodyAsText()}")
                // The failure message carries only the status, while the response body appears
                // only in the log.
                Result.failure(Exception("$operationName failed: ${response.statusCode}"))
            }
        } catch (e: Exception) {
            // Returns the caught exception itself, without the wrapping message the two create
            // methods add.
            Result.failure(e)
        }
    }

}
