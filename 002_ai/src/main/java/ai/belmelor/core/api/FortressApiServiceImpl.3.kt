package ai.belmelor.core.api

import ai.belmelor.core.api.models.CreateShipmentRequest
import ai.belmelor.core.api.models.ShipmentRO
import ai.belmelor.core.api.models.ShipmentWithSharingRO
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.ShipmentsRepository
import kotlinx.serialization.decodeFromString

// This file is one section of the FortressApiServiceImpl class. It holds the shipment
// fetch, lookup and creation calls, with their response handling and error messages.
// Members used here but declared in other sections:
//   val baseUrl: String
//   fun getAuthHeaders(s: String? = null): Map<String, String>
//   private suspend fun testApiConnectivity(): Result<String>
class FortressApiServiceImpl : FortressApiService {

    companion object

    override suspend fun fetchShipments(
        sortBy: ShipmentsRepository.ShipmentSortByType,
        sortOrder: ShipmentsRepository.ShipmentSortOrder,
        updatedAfter: String?,
        updatedBefore: String?,
        titleSearch: String?
    ): Result<ShipmentWithSharingRO> {
        // Any exception from the request or from decoding comes back as Result.failure instead of
        // being thrown.
        return try {
            val queryParams = mutableListOf<String>()
            queryParams.add("sort_by=${sortBy.value}")
            queryParams.add("sort_order=${sortOrder.value}")
            
            // Null filters are left out of the query; sort_by and sort_order are always sent.
            updatedAfter?.let { queryParams.add("updated_after=$it") }
            updatedBefore?.let { queryParams.add("updated_before=$it") }
            titleSearch?.let { queryParams.add("title_search=$it") }
            
            // With only titleSearch "box" set, this gives
            // sort_by=<value>&sort_order=<value>&title_search=box.
            val queryString = queryParams.joinToString("&")
            val url = "$baseUrl/shipments?$queryString"
            
            Log.d("FortressApiService", "Fetch Shipments: $url")
            
            val client = HttpClient
            val headers = getAuthHeaders()
            // The status code is not checked, so an error body is decoded like a success; if it
            // does not decode, that exception is the failure.
            val response = client.get(url, headers)
            
            val jsonResponse = response.bodyAsText()
            
            // Parse response using kotlinx serialization
            val result = HttpClient.json.decodeFromString<ShipmentWithSharingRO>(jsonResponse)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchShipment(id: String): Result<ShipmentRO> {
        return try {
            val url = "$baseUrl/shipments/$id"
            Log.d("FortressApiService", "Fetch Shipment: $url")
            
            val client = HttpClient
            val headers = getAuthHeaders()
            val response = client.get(url, headers)
            
            val jsonResponse = response.bodyAsText()
            
            // Parse response
            val result = HttpClient.json.decodeFromString<ShipmentRO>(jsonResponse)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createShipment(body: CreateShipmentRequest): Result<ShipmentRO> {
        return try {
            val url = "$baseUrl/shipments"
            Log.d("FortressApiService", "Create Shipment: $url")
            
            val headers = getAuthHeaders()
            val bytes = HttpClient.json.encodeToString(CreateShipmentRequest.serializer(), body).encodeToByteArray()
            val response = HttpClient.request("POST", url, headers, bytes)
            
            if (response.isSuccessful) {
                // Handle successful response
                val responseBody = response.bodyAsText()
                
                // Parse response using kotlinx serialization
                val result = HttpClient.json.decodeFromString<ShipmentRO>(responseBody)
                
                // Validate required data
                if (result.id.isBlank() || result.title.isBlank()) {
                    // The failure returned here leaves before the catch block, so it gets no
                    // "Failed to create shipment" prefix.
                    return Result.failure(Exception("Invalid shipment response: missing required fields"))
                }
                
                Result.success(result)
            } else {
                // Handle error responses
                when (response.statusCode) {
                    // 401 and 403 are only logged here and then fall through to the message
                    // mapping below.
                    401, 403 -> {
                        // Authentication error
                        Log.w("FortressApiService", "Authentication error ${response.statusCode}")
                    }
                    // 404 returns early, so it never reaches the generic mapping; the extra
                    // connectivity call decides which message to use.
                    404 -> {
                        // Test basic API connectivity to provide more specific error message
                        val connectivityTest = testApiConnectivity()
                        val errorMessage = if (connectivityTest.isSuccess) {
                            "Shipment endpoint not found (404). The API is reachable but the /shipments endpoint may not exist."
                        } else {
                            "API server unreachable. Please check your internet connection."
                        }
                        return Result.failure(Exception(errorMessage))
                    }
                }
                
                // Only 401, 403 and non-404 statuses reach this point; for example, 418 becomes
                // "API Error: 418".
                val errorMessage = when (response.statusCode) {
                    401 -> "Authentication required. Please sign in again."
                    403 -> "Access forbidden. You may have reached the limit of shipments permitted for your organization."
                    500 -> "Server error. Please try again later."
                    else -> "API Error: ${response.statusCode}"
                }
                
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            // Network and encoding errors are wrapped with the original exception kept as the
            // cause.
            Result.failure(Exception("Failed to create shipment: ${e.message}", e))
        }
    }
}
