/*
 * Keeps the MyCarrier integration state: the enabled flag, persisted in AppSettings and mirrored
 * in a StateFlow and an in-memory cache, plus a fixed list of handling unit types and shipping
 * locations fetched from the API and reused for five minutes. When the repository is built, two
 * coroutines each wait for one condition, a session or the enabled flag, then check the other
 * before loading locations. refreshMyCarrierStatus checks the cache, then the persisted flag, then
 * the API, and writes the API result back to all three stores. clearAllMyCarrierState resets those
 * stores, and the order and API-key calls pass straight to the API service.
 */
package ai.belmelor.core.mycarrier

import ai.belmelor.core.auth.AuthRepository
import ai.belmelor.core.common.AppSettings
import ai.belmelor.core.common.Log
import ai.belmelor.core.mycarrier.models.MyCarrierOrder
import ai.belmelor.core.mycarrier.models.MyCarrierOrderRequest
import ai.belmelor.core.mycarrier.models.MyCarrierOrderResponse
import ai.belmelor.core.mycarrier.models.MyCarrierShippingLocationsResponse
import ai.belmelor.core.organization.OrganizationRepository
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MyCarrierRepositoryImpl(
    private val appSettings: AppSettings,
    private val apiService: MyCarrierApiService,
    private val organizationRepository: OrganizationRepository,
    private val authRepository: AuthRepository
) : MyCarrierRepository {

    private val _usingMyCarrier = MutableStateFlow(false)
    override val usingMyCarrier: StateFlow<Boolean> = _usingMyCarrier.asStateFlow()

    val _handlingUnitTypes = MutableStateFlow<List<String>>(emptyList())
    override val handlingUnitTypes: StateFlow<List<String>> = _handlingUnitTypes.asStateFlow()

    /**
     * Epoch milliseconds of the last successful location fetch. Starting at zero makes the first
     * fetchLocations call always go to the API.
     */
    var lastLocationCacheTimestamp: Long = 0L

    val _locations = MutableStateFlow<List<MyCarrierShippingLocationsResponse.ShippingLocation>>(emptyList())
    override val locations: StateFlow<List<MyCarrierShippingLocationsResponse.ShippingLocation>> = _locations.asStateFlow()

    val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        _usingMyCarrier.value = mycarrierEnabled
        _handlingUnitTypes.value = listOf(
            "Bag", "Bale", "Box", "Bucket", "Bundle", "Carton", "Case",
            "Crate", "Cylinder", "Drums", "Pail", "Pallet", "Pieces",
            "Reel", "Roll", "Skid", "Tote", "Tube"
        )

        // Covers the case where MyCarrier is already enabled when a session first appears.
        repositoryScope.launch {
            authRepository.currentSession.first { it != null }
            if (usingMyCarrier.value) {
                fetchLocations()
            }
        }

        // Covers the opposite order, where the session already exists and MyCarrier becomes
        // enabled later, for example after refreshMyCarrierStatus sets the flow to true.
        repositoryScope.launch {
            usingMyCarrier.first { it == true }
            if (authRepository.currentSession.value != null) {
                fetchLocations()
            }
        }
    }

    /**
     * Reads origin_location_id from the cached organization's metadata. A missing or non-String
     * value becomes null. Eager sharing starts collecting at construction, so the value is null
     * until the organization arrives.
     */
    override val originLocationId: StateFlow<String?> = organizationRepository.cachedOrganization
        .map { org ->
            org?.metadata?.get("origin_location_id") as? String
        }
        .stateIn(repositoryScope, SharingStarted.Eagerly, null)

    override var mycarrierEnabled: Boolean
        get() = appSettings.getBoolean(KEY_MYCARRIER_ENABLED)
        set(value) {
            appSettings.setBoolean(KEY_MYCARRIER_ENABLED, value)
        }

    // In-memory cache of the MyCarrier status
    private var cachedStatus: Boolean? = null

    override suspend fun refreshMyCarrierStatus(
        forceRefresh: Boolean,
        accessToken: String?
    ): Boolean {
        // 1. Return cached value if available and not forcing refresh
        if (!forceRefresh) {
            // A cached value is returned whether it is true or false.
            cachedStatus?.let {
                Log.d(TAG, "Returning cached MyCarrier status: $it")
                return it
            }

            // Fall back to persisted value if no in-memory cache
            val persistedStatus = mycarrierEnabled
            // A persisted false is not trusted. It falls through to the API, so a disabled state
            // is rechecked whenever there is no in-memory cache.
            if (persistedStatus) {
                // Only return if true
                Log.d(TAG, "Returning persisted MyCarrier status: $persistedStatus")
                cachedStatus = persistedStatus
                return persistedStatus
            }
        }

        // 2. Fetch fresh status from API
        return try {
            // getOrThrow turns a failed Result into an exception, so API failures reach the catch
            // block below.
            val status = apiService.verifyMyCarrierStatus(accessToken).getOrThrow()

            // 3. Update BOTH in-memory cache AND persisted storage
            cachedStatus = status
            mycarrierEnabled = status
            _usingMyCarrier.value = status

            // 4. Fetch organization to update metadata
            organizationRepository.fetchOrganization()

            Log.d(TAG, "Fetched MyCarrier status from API: $status")
            status
        } catch (e: Exception) {
            // The fallback updates only the in-memory cache. The usingMyCarrier flow keeps its
            // previous value.
            Log.e(TAG, "Error refreshing MyCarrier status", e)
            // 5. On error, fall back to persisted value
            val fallbackStatus = mycarrierEnabled
            cachedStatus = fallbackStatus
            fallbackStatus
        }
    }

    override suspend fun setApiKeyOrLocation(
        apiKey: String?,
        defaultOriginLocationId: String?
    ): Result<String> {
        return apiService.setMyCarrierApiKey(apiKey, defaultOriginLocationId)
    }

    override suspend fun submitMyCarrierOrder(
        order: MyCarrierOrder,
        shipmentId: String
    ): Result<MyCarrierOrderResponse> {
        val request = MyCarrierOrderRequest(
            orders = listOf(order),
            shipmentId = shipmentId
        )

        Log.d(TAG, "Submitting order to MyCarrier: ${order.quoteReferenceID}")
        return apiService.submitMyCarrierOrder(request)
    }

    override suspend fun fetchLocations(): Result<List<MyCarrierShippingLocationsResponse.ShippingLocation>> {

        // Stale when more than LOCATIONS_CACHING has passed. If the last fetch was at 10:00:00, a
        // call at 10:04:00 (240000 ms) returns the cached list, while a call at 10:05:01 (301000
        // ms) fetches again.
        val cacheItem = Clock.System.now().toEpochMilliseconds().minus(lastLocationCacheTimestamp) > LOCATIONS_CACHING

        if (cacheItem) {
            Log.d(TAG, "Fetching locations")
            val result = apiService.fetchMyCarrierLocations()
                .mapCatching { it.shippingLocations }

            // On failure the list and timestamp stay unchanged, so the next call retries the API.
            if (result.isSuccess) {
                _locations.value = result.getOrThrow()
                lastLocationCacheTimestamp = Clock.System.now().toEpochMilliseconds()
                Log.d(TAG, "Success")
            }

            result.exceptionOrNull()?.let { error ->
                Log.e(TAG, "Failed to fetch MyCarrier locations", error)
            }
            return result
        } else {
            // Returns the in-memory list without any network call.
            return Result.success(_locations.value)
        }
    }

    /**
     * Shipping locations and their cache timestamp are left as they are.
     */
    override fun clearAllMyCarrierState() {
        // Clear in-memory cache
        cachedStatus = null

        // Clear persisted storage
        mycarrierEnabled = false

        // Reset StateFlow
        _usingMyCarrier.value = false

        Log.d(TAG, "Cleared all MyCarrier state, enabled=$mycarrierEnabled, cachedStatus=$cachedStatus")
    }

    companion object {
        private const val TAG = "MyCarrierRepository"
        private const val KEY_MYCARRIER_ENABLED = "mycarrier_enabled"
        /**
         * Location cache lifetime in milliseconds: 5 × 60 × 1000 = 300000.
         */
        private const val LOCATIONS_CACHING = 5 * 60 * 1000L //5 minutes
    }
}
