package ai.belmelor.core.mycarrier

import ai.belmelor.core.mycarrier.models.MyCarrierOrder
import ai.belmelor.core.mycarrier.models.MyCarrierOrderResponse
import ai.belmelor.core.mycarrier.models.MyCarrierShippingLocationsResponse
import kotlinx.coroutines.flow.StateFlow

/**
 * State is exposed as StateFlows, so collectors get the current value at once and each later
 * update.
 */
interface MyCarrierRepository {
    /**
     * Overall boolean indicating MyCarrier connection in current organization.
     */
    val usingMyCarrier: StateFlow<Boolean>

    /**
     * MyCarrier class list of acceptable handling units for locations in the organization.
     */
    val handlingUnitTypes: StateFlow<List<String>>

    /**
     * Origin location id set by default for the organization.
     */
    val originLocationId: StateFlow<String?>
    val locations: StateFlow<List<MyCarrierShippingLocationsResponse.ShippingLocation>>

    var mycarrierEnabled: Boolean

    /**
     * Refreshes the MyCarrier status.
     *
     * @param forceRefresh If true, it will attempt to ping the api directly before
     *                       updating states.
     * @param accessToken If supplied, this will override the current organization access token.
     *
     * @return True if MyCarrier is enabled, false if not.
     */
    suspend fun refreshMyCarrierStatus(
        forceRefresh: Boolean,
        accessToken: String? = null
    ): Boolean

    /**
     * Both arguments are nullable, so a call may supply only the key or only the location.
     */
    suspend fun setApiKeyOrLocation(
        apiKey: String?,
        defaultOriginLocationId: String?
    ): Result<String>

    suspend fun submitMyCarrierOrder(
        order: MyCarrierOrder,
        shipmentId: String
    ): Result<MyCarrierOrderResponse>

    /**
     * Returns only the location list, not the whole shipping-locations response.
     */
    suspend fun fetchLocations(): Result<List<MyCarrierShippingLocationsResponse.ShippingLocation>>

    /**
     * This is not a suspend function, so state can be cleared from code outside a coroutine.
     */
    fun clearAllMyCarrierState()
}
