/*
 * Sends edits of a shipment scan to the API service and turns each response into a ShipmentScan.
 * Every update first fetches the user profile so the request carries the editor's id. It then
 * posts through fortressApiService.updateShipmentScan and maps a successful response with
 * toShipmentScan inside runCatching, so a mapping error becomes a failed Result. The
 * manual-dimensions update also rewrites the matching scan in _shipmentScans, a state flow keyed
 * by shipment id.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.UpdateShipmentScanManualDimensionsRequest
import ai.belmelor.core.api.models.toInternal
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.common.extensions.toJsonObject
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max
import kotlin.math.min

class ShipmentsRepositoryImpl internal constructor(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
) : ShipmentsRepository {
    /**
     * Starts empty. In this class only the manual-dimensions update writes to it, and it does so
     * through update, so the read-modify-write is atomic.
     */
    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())

    override suspend fun updateShipmentScan(
        shipmentScanId: String,
        metadata: Map<String, Any>,
    ): Result<ShipmentScan> {
        // getOrThrow makes a failed profile fetch throw out of this suspend call instead of coming
        // back as a failed Result.
        val userProfile = profileRepository.fetchUserProfile().getOrThrow()
        val body =
            ai.belmelor.core.api.models.UpdateShipmentScanRequest(
                updatedById = userProfile.id,
                metadata = metadata.toJsonObject(),
            )
        val result = fortressApiService.updateShipmentScan(shipmentScanId, body)
        return result.fold(
            onSuccess = { runCatching { it.toShipmentScan() } },
            onFailure = { Result.failure(it) },
        )
    }

    override suspend fun updateShipmentScan(
        shipmentScanId: String,
        request: ShipmentsRepository.UpdateShipmentScanRequest,
    ): Result<ShipmentScan> {
        val userProfile = profileRepository.fetchUserProfile().getOrThrow()

        // Map plus puts updated_by_id last, so it overrides any updated_by_id already in the
        // caller's body.
        val bodyWithUserId = request.body + mapOf("updated_by_id" to userProfile.id)
        val updatedRequest =
            ShipmentsRepository.UpdateShipmentScanRequest(
                body = bodyWithUserId,
            ).toInternal()

        val result = fortressApiService.updateShipmentScan(shipmentScanId, updatedRequest)

        return result.fold(
            onSuccess = { runCatching { it.toShipmentScan() } },
            onFailure = { Result.failure(it) },
        )
    }

    override suspend fun updateShipmentScanManualDimensions(
        shipmentScanId: String,
        dimensions: Dimensions,
    ): Result<ShipmentScan> {
        val userProfile = profileRepository.fetchUserProfile().getOrThrow()

        val metersDims = dimensions.inchesToMeters()

        // The longer horizontal side is sent as length, the shorter one as width.
        val deviceLength = max(metersDims.width, metersDims.length)
        // For example, with a converted width of 0.9 and length of 0.4, deviceLength is 0.9 and
        // deviceWidth is 0.4, while height passes through unchanged.
        val deviceWidth = min(metersDims.width, metersDims.length)

        val body =
            UpdateShipmentScanManualDimensionsRequest(
                updatedById = userProfile.id,
                deviceLength = deviceLength,
                deviceHeight = metersDims.height,
                deviceWidth = deviceWidth,
            )

        val result = fortressApiService.updateShipmentScan(shipmentScanId, body)

        val newScan =
            result.fold(
                onSuccess = { runCatching { it.toShipmentScan() } },
                onFailure = { Result.failure(it) },
            )

        // Patch the cached scans of the shipment with the new dimensions.
        _shipmentScans.update { previous ->
            val map = previous.toMutableMap()
            // This runs only when the response mapped to a scan with a non-null shipment_id. If
            // that shipment had no cached list, the elvis stores an empty list rather than the new
            // scan.
            newScan.getOrNull()?.shipment_id?.let { shipmentId ->
                map[shipmentId] =
                    map[shipmentId]?.map {
                        if (it.id == shipmentScanId) {
                            // Cached copies get the locally computed values, not fields read from
                            // the server's response.
                            it.copy(
                                deviceLength = deviceLength,
                                deviceWidth = deviceWidth,
                                deviceHeight = metersDims.height,
                            )
                        } else {
                            it
                        }
                    } ?: emptyList()
            }
            map
        }

        // Returned whatever the cache did, so callers see an API or mapping failure directly.
        return newScan
    }
}
