package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.CreateShipmentScanRequest
import ai.belmelor.core.api.models.ShipmentScanTypeRO
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.common.Log
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val organizationRepository: OrganizationRepository
) : ShipmentsRepository {

    // State management
    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())

    // Shipment scan operations
    override suspend fun createShipmentScan(
        shipmentId: String,
        title: String,
        dimensions: Dimensions?,
        weight: Float?,
        freightClass: String?,
        locationData: LocationData?,
        notes: String?,
        userNotes: String?,
        status: String?,
        scanType: ShipmentScanType
    ): Result<ShipmentScan> {
        return try {
            // Profile and organisation must both resolve before any request is built. Either
            // failure ends in the catch below without calling the API.
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val organisationId = organizationRepository.fetchOrganization().getOrThrow().id

            val createdAt = Clock.System.now().toString()

            val request = CreateShipmentScanRequest(
                organisationId = organisationId,
                shipmentId = shipmentId,
                title = title,
                dimensionWidth = dimensions?.width,
                dimensionHeight = dimensions?.height,
                dimensionLength = dimensions?.length,
                weightLbs = weight,
                freightClass = freightClass,
                locationLatitude = locationData?.latitude?.toFloat(),
                locationLongitude = locationData?.longitude?.toFloat(),
                notes = notes,
                userNotes = userNotes,
                status = status,
                // Unknown scan types fall back to UNKNOWN
                scanType = runCatching { ShipmentScanTypeRO.valueOf(scanType.value.uppercase()) }
                    .getOrDefault(ShipmentScanTypeRO.UNKNOWN).value,
                createdAt = createdAt,
                assignedUserId = profile.id,
                creatorUserId = profile.id
            )

            val scanRO = fortressApiService.createShipmentScan(request).getOrThrow()
            val newScan = scanRO.toShipmentScan()
            // The local cache changes only after the server accepted the scan. update may run this
            // lambda more than once under contention, so it must stay free of side effects.
            _shipmentScans.update { currentScans ->
                val shipmentScanList = currentScans[shipmentId] ?: emptyList()
                // New scans are appended to the shipment's list with no check for duplicates.
                currentScans + (shipmentId to (shipmentScanList + newScan))
            }
            Result.success(newScan)
        } catch (e: Exception) {
            // The original exception is kept as the cause, behind the formatted message.
            Result.failure(Exception(formatApiError(e) + ": Failed to create scan.", e))
        }
    }

    override suspend fun processCloudDimensions(
        snapshotZipData: ByteArray,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?,
        validation: SnapshotValidation
    ): Result<Boolean> {
        return try {
            progressCallback?.invoke("Uploading point clouds for processing...")
            val computedDimensions = fortressApiService
                .queueProcessingJob(shipmentId, shipmentScanId, snapshotZipData)
                .getOrThrow()
            // Validation issues are only logged here, after the upload, and never stop processing.
            validation.issues.forEach { issue ->
                Log.d("ShipmentsRepository", "Validation issue: ${issue.type} - ${issue.message}")
            }
            Log.d(
                "ShipmentsRepository",
                "Received cloud dimensions: $computedDimensions"
            )

            progressCallback?.invoke("Received computed dimensions from cloud processing")
            // The computed dimensions are only logged. Callers receive just true on success.
            Result.success(true)
        } catch (exception: Exception) {
            // The callback gets a final message on failure too, before the failure is returned.
            progressCallback?.invoke("Cloud processing failed, using local dimensions")
            Log.w("ShipmentsRepository", "Snapshot processing failed: ${exception.message}")
            Result.failure(exception)
        }
    }

    companion object

}
