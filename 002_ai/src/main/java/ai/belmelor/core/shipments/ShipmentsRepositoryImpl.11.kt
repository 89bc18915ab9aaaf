package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipmentEntry
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.api.models.toStorageObject
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentEntryType
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.shipments.models.StorageObject
import ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest
import ai.belmelor.core.api.models.UpdateShipmentScanType
import ai.belmelor.core.api.models.UpdateShipmentScanUserDimensionsRequest
import kotlin.math.max
import kotlin.math.min

internal class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val organizationRepository: OrganizationRepository) : ShipmentsRepository {

    companion object

    override suspend fun updateShipmentScanUserDimensions(
        shipmentScanId: String,
        dimensions: Dimensions,
        newCenter: Point3
    ): Result<ShipmentScan> {
        // If the profile cannot be fetched, getOrThrow throws here instead of returning a failed
        // Result, so no update request is sent.
        val userProfile = profileRepository.fetchUserProfile().getOrThrow()

        // The longer horizontal side is sent as the length, the shorter one as the width
        val result = fortressApiService.updateShipmentScan(
            shipmentScanId,
            UpdateShipmentScanUserDimensionsRequest(
                createdBy = userProfile.id,
                userLength = max(dimensions.width, dimensions.length),
                userHeight = dimensions.height,
                userWidth = min(dimensions.width, dimensions.length),
                newCenter = newCenter
            ) as UpdateShipmentScanBaseRequest
        )
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }

        return result
    }

    override suspend fun updateShipmentScanType(
        scanId: String,
        scanType: ShipmentScanType
    ): Result<ShipmentScan> {
        val userProfile = profileRepository.fetchUserProfile().getOrThrow()

        val result = fortressApiService.updateShipmentScan(
            scanId,
            UpdateShipmentScanType(
                createdBy = userProfile.id,
                type = scanType.name.lowercase()
            ) as UpdateShipmentScanBaseRequest
        )
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }

        return result
    }

    suspend fun uploadImageFile(
        shipmentScanId: String,
        fileName: String,
        data: ByteArray,
        type: ShipmentEntryType
    ): Result<StorageObject> {
        val organizationId = organizationRepository.fetchOrganization().getOrThrow().id
        return fortressApiService.uploadShipmentEntryFile(
            organizationId, shipmentScanId, fileName, data, type
        ).map { it.toStorageObject() }
    }

    override suspend fun createPickTicketShipmentEntry(
        shipmentId: String,
        shipmentScanId: String,
        jobId: String,
        fileName: String
    ): Result<ShipmentEntry> {
        return try {
            val user = profileRepository.fetchUserProfile().getOrThrow()

            val shipmentEntry =
                fortressApiService.createPickTicketShipmentEntry(
                    shipmentId = shipmentId,
                    scanId = shipmentScanId,
                    jobId = jobId,
                    fileName = fileName,
                    createdBy = user.id)
                    .mapCatching { it.toShipmentEntry() }
                    .onSuccess { }
            shipmentEntry
        } catch (e: Exception) {
            Result.failure(Exception(formatApiError(e), e))
        }
    }

}
