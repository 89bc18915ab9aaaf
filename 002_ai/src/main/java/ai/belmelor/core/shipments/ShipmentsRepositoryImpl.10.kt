package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.InternalUpdateShipmentScanRequest
import ai.belmelor.core.api.models.UpdateShipmentScanManualDimensionsRequest
import ai.belmelor.core.api.models.UpdateShipmentScanWeightRequest
import ai.belmelor.core.api.models.toInternal
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.common.extensions.toJsonObject
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlin.math.max
import kotlin.math.min

/**
 * Every update stamps the current profile id as the updater and, on success, passes the mapped
 * scan to updateShipmentScanState.
 */
class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository
) : ShipmentsRepository {

    companion object

    override suspend fun updateShipmentScan(
        shipmentScanId: String,
        metadata: Map<String, Any?>
    ): Result<ShipmentScan> {
        // getOrThrow makes a failed profile fetch throw from this suspend call rather than come
        // back as a failed Result.
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        val requestBody = ai.belmelor.core.api.models.UpdateShipmentScanRequest(
            updatedById = profile.id,
            metadata = metadata.toJsonObject()
        )
        // A response that fails toShipmentScan becomes a failed Result, and the state update is
        // skipped.
        return fortressApiService.updateShipmentScan(shipmentScanId, requestBody)
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }
    }

    override suspend fun updateShipmentScan(
        shipmentScanId: String,
        request: ShipmentsRepository.UpdateShipmentScanRequest
    ): Result<ShipmentScan> {
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        // The updater id is added last, so it replaces any "updated_by_id" already in the caller's
        // body.
        val jsonRequest: InternalUpdateShipmentScanRequest = ShipmentsRepository.UpdateShipmentScanRequest(
            request.body + mapOf("updated_by_id" to profile.id)
        ).toInternal()
        return fortressApiService.updateShipmentScan(shipmentScanId, jsonRequest)
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }
    }

    override suspend fun updateShipmentScanManualDimensions(
        shipmentScanId: String,
        dimensions: Dimensions
    ): Result<ShipmentScan> {
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        // Both sides are converted before they are compared, so entering 10 x 20 or 20 x 10 sends
        // the same length and width.
        val meters = dimensions.inchesToMeters()
        // The longer horizontal side is sent as length, the shorter one as width.
        val requestBody = UpdateShipmentScanManualDimensionsRequest(
            updatedById = profile.id,
            manualDimensionalLength = max(meters.width, meters.length),
            manualDimensionalHeight = meters.height,
            manualDimensionalWidth = min(meters.width, meters.length)
        )

        return fortressApiService.updateShipmentScan(shipmentScanId, requestBody)
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }
    }

    override suspend fun updateShipmentScanWeight(
        shipmentScanId: String,
        weight: Float?
    ): Result<ShipmentScan> {
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        // A null weight is passed through unchanged.
        val requestBody = UpdateShipmentScanWeightRequest(
            updatedById = profile.id,
            manualDimensionalWeight = weight
        )

        return fortressApiService.updateShipmentScan(shipmentScanId, requestBody)
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }
    }

}
