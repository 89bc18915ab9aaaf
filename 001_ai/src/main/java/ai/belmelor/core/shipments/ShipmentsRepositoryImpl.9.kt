/*
 * Updates a shipment scan's weight, user-entered dimensions or type, and creates pick-ticket
 * shipment entries, all through the Fortress API service. Each operation first fetches the user
 * profile so its id can be sent with the request, then maps the returned DTO to a domain model
 * inside mapCatching. The three scan updates let a failed profile fetch throw to the caller, while
 * pick-ticket creation turns it into a failed Result.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.UpdateShipmentScanType
import ai.belmelor.core.api.models.UpdateShipmentScanUserDimensionsRequest
import ai.belmelor.core.api.models.UpdateShipmentScanWeightRequest
import ai.belmelor.core.api.models.toShipmentEntry
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds no state of its own beyond the two injected collaborators.
 */
class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository
) : ShipmentsRepository {

    companion object

    override suspend fun updateShipmentScanWeight_0E7RQCE(
        shipmentScanId: String,
        weight: Float?
    ): Result<ShipmentScan> {
        // getOrThrow rethrows a failed profile fetch from this suspend function instead of
        // returning it as a failed Result.
        val userProfile = profileRepository.fetchUserProfile_gIAlu_s().getOrThrow()
        val result = fortressApiService.updateShipmentScan_0E7RQCE(
            shipmentScanId,
            UpdateShipmentScanWeightRequest(
                userId = userProfile.id,
                weight = weight
            )
        )

        // An API failure passes through unchanged, and an exception thrown while mapping the DTO
        // becomes a failed Result.
        return result.mapCatching { shipmentScanDTO ->
            shipmentScanDTO.toShipmentScan()
        }
    }

    override suspend fun updateShipmentScanUserDimensions_BWLJW6A(
        shipmentScanId: String,
        dimensions: Dimensions,
        newCenter: Point3
    ): Result<ShipmentScan> {
        val userProfile = profileRepository.fetchUserProfile_gIAlu_s().getOrThrow()
        // Length is sent as the larger and width as the smaller of the two horizontal sides. For
        // example, width 50 and length 30 are sent as length 50 and width 30, with height
        // unchanged.
        val result = fortressApiService.updateShipmentScan_0E7RQCE(
            shipmentScanId,
            UpdateShipmentScanUserDimensionsRequest(
                userId = userProfile.id,
                length = maxOf(dimensions.width, dimensions.length),
                height = dimensions.height,
                width = minOf(dimensions.width, dimensions.length),
                center = newCenter
            )
        )

        return result.mapCatching { shipmentScanDTO ->
            shipmentScanDTO.toShipmentScan()
        }
    }

    override suspend fun updateShipmentScanType_0E7RQCE(
        scanId: String,
        scanType: ShipmentScanType
    ): Result<ShipmentScan> {
        val userProfile = profileRepository.fetchUserProfile_gIAlu_s().getOrThrow()
        // The type is sent as the enum constant's lowercased name, so a constant named FOO_BAR is
        // sent as "foo_bar".
        val result = fortressApiService.updateShipmentScan_0E7RQCE(
            scanId,
            UpdateShipmentScanType(
                userId = userProfile.id,
                type = scanType.name.lowercase()
            )
        )

        return result.mapCatching { it.toShipmentScan() }
    }

    override suspend fun createPickTicketShipmentEntry_yxL6bBk(
        shipmentId: String,
        shipmentScanId: String,
        jobId: String,
        fileName: String
    ): Result<ShipmentEntry> {
        return try {
            val userProfile = profileRepository.fetchUserProfile_gIAlu_s().getOrThrow()
            fortressApiService.createPickTicketShipmentEntry_hUnOzRk(
                shipmentId,
                shipmentScanId,
                jobId,
                fileName,
                userProfile.id
            ).mapCatching { it.toShipmentEntry() }
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so it must be caught first and
            // rethrown to let coroutine cancellation propagate.
            throw e
        } catch (e: Exception) {
            // Any other exception here, including a failed profile fetch, becomes a failed Result whose
            // message comes from formatApiError, with the original kept as the cause.
            Result.failure(Exception(formatApiError(e), e))
        }
    }
}
