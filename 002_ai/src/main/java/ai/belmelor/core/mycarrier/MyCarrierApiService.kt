/*
 * Wraps an ApiService by delegation and adds MyCarrier calls that post to or get from fixed
 * endpoints. Each call unwraps the delegate's Result with getOrThrow and rewraps the outcome in a
 * new Result. Failures land in one catch per method. Three of the four methods replace any failure
 * whose message contains "401" with a fixed forbidden exception. The class keeps no state beyond
 * the delegate.
 */
package ai.belmelor.core.mycarrier

import ai.belmelor.core.api.ApiService
import ai.belmelor.core.common.Log
import ai.belmelor.core.mycarrier.models.MyCarrierOrderRequest
import ai.belmelor.core.mycarrier.models.MyCarrierOrderResponse
import ai.belmelor.core.mycarrier.models.MyCarrierShippingLocationsResponse
import ai.belmelor.core.mycarrier.models.MyCarrierStatusResponse
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Provides a facade for executing core Belmelor library HTTP operations.
 */
class MyCarrierApiService(
    val apiService: ApiService,
) : ApiService by apiService {

    /**
     * Submits a MyCarrier shipment order to the specified Belmelor API endpoint.
     *
     * @param orderRequest The [MyCarrierOrderRequest] containing the order details.
     * @return A [Result] containing the [MyCarrierOrderResponse] from the API.
     */
    suspend fun submitMyCarrierOrder(orderRequest: MyCarrierOrderRequest): Result<MyCarrierOrderResponse> {
        // getOrThrow turns a failed Result from post into an exception, so the single catch below
        // handles both thrown errors and failed results.
        return try {
            val result = post(
                endpoint = "/mycarrier/order",
                body = orderRequest,
                responseCast = MyCarrierOrderResponse::class
            ).getOrThrow()
            Log.d(TAG, "MyCarrier order submitted successfully: ${result.referenceIds}")
            Result.success(result)
        } catch (e: Exception) {
            // The 401 check is a plain substring match on the message text, so any message
            // containing "401" anywhere takes this branch. The returned exception then carries
            // only the fixed message.
            if (e.message?.contains("401") == true) {
                Log.e(TAG, "MyCarrier submission failed: Forbidden (401). Error: ${e.message}")
                return Result.failure<MyCarrierOrderResponse>(Exception("MyCarrier API access forbidden (401). Please check your API key or contact support."))
            }
            Log.e(TAG, "MyCarrier submission failed: ${e.message}")
            // Failures without "401" pass the original exception through unchanged.
            return Result.failure<MyCarrierOrderResponse>(e)
        }
    }

    /**
     * Sets the MyCarrier API key for the organization.
     * The key is left out of the request body when it is null.
     */

    suspend fun setMyCarrierApiKey(mycarrierKey: String?, originLocationId: String?): Result<String> {
        try {
            // For example, a null key with originLocationId "abc" produces
            // {"origin_location_id":"abc"}. A null originLocationId is sent as an empty string
            // rather than left out.
            val body = buildJsonObject {
                if (mycarrierKey != null) {
                    put("mycarrier_key", mycarrierKey)
                }
                put("origin_location_id", originLocationId ?: "")
            }

            val result = post(
                endpoint = "/organizations/mycarrier/api_key",
                body = body,
                responseCast = String::class
            ).getOrThrow()

            // The server's response string is embedded in the success message rather than returned
            // on its own.
            return Result.success("MyCarrier API key saved successfully: $result")
        } catch (e: Exception) {
            if (e.message?.contains("401") == true) {
                Log.e(TAG, "Set MyCarrier API key failed: Forbidden (401). Error: ${e.message}")
                return Result.failure<String>(Exception("MyCarrier API access forbidden (401). Please check your API key or contact support."))
            }
            Log.e(TAG, "Set MyCarrier API key failed: ${e.message}")
            return Result.failure<String>(e)
        }
    }

    suspend fun verifyMyCarrierStatus(overrideAccessToken: String?): Result<Boolean> {
        try {
            // The success value is only the isActive field of the status response, while its
            // message is just logged.
            val result = get(
                endpoint = "/mycarrier/status",
                responseCast = MyCarrierStatusResponse::class
            ).getOrThrow()

            Log.d(TAG, "MyCarrier status: ${result.message}")

            return Result.success(result.isActive)

        } catch (e: Exception) {
            if (e.message?.contains("401") == true) {
                Log.e(TAG, "Set MyCarrier API key failed: Forbidden (401). Error: ${e.message}")
                return Result.failure<Boolean>(Exception("MyCarrier API access forbidden (401). Please check your API key or contact support."))
            }
            Log.e(TAG, "Retrieving MyCarrier status failed: ${e.message}")
            // Unlike submitMyCarrierOrder, failures without "401" are rewrapped in a new exception
            // whose message prefixes the original one.
            return Result.failure<Boolean>(Exception("Failed to retrieve MyCarrier integration status: ${e.message}"))
        }
    }


    suspend fun fetchMyCarrierLocations(): Result<MyCarrierShippingLocationsResponse> {
        try {
            val result = get(
                endpoint = "/mycarrier/shipping-locations",
                responseCast = MyCarrierShippingLocationsResponse::class
            ).getOrThrow()
            Log.d(TAG, "MyCarrier locations: $result")
            return Result.success(result)
        } catch (e: Exception) {
            // There is no 401 branch here. Failures are logged at debug level and rewrapped with
            // the original message appended.
            Log.d(TAG, "MyCarrier locations failed: (${e.message})")
            return Result.failure<MyCarrierShippingLocationsResponse>(Exception("MyCarrier locations failed: ${e.message}"))
        }
    }

    companion object {
        /**
         * Used as the log tag for every Log call in this class.
         */
        const val TAG = "MyCarrierApiService"
    }
}
