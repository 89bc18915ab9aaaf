/*
 * Creates shipments and shipment scans on the remote API for the signed-in user. Each method loads
 * the user profile (scans also load the organization), builds a request whose creator and owner
 * are that profile's id, sends it through the API service and maps the response to a domain model.
 * Any Exception along the way becomes a Result.failure that keeps the original exception as its
 * cause.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.CreateShipmentBaseRequest
import ai.belmelor.core.api.models.CreateShipmentRequest
import ai.belmelor.core.api.models.CreateShipmentScanRequest
import ai.belmelor.core.api.models.CreateShipmentWithMetadataRequest
import ai.belmelor.core.api.models.ShipmentScanTypeRO
import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.common.extensions.toJsonObject
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import kotlin.time.Clock

/**
 * Holds no state of its own, so every call asks the repositories again for the profile and
 * organization.
 */
class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val organizationRepository: OrganizationRepository,
): ShipmentsRepository {

    companion object

    override suspend fun createShipment(title: String, metadata: Map<String, Any>?): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()

            // A non-null metadata map, even an empty one, selects the metadata request, while null
            // sends the base request, which takes no metadata.
            val request: CreateShipmentRequest = if (metadata != null)
                CreateShipmentWithMetadataRequest(
                    title = title,
                    created_by = profile.id,
                    owned_by = profile.id,
                    metadata = metadata.toJsonObject()
                )
            else
                CreateShipmentBaseRequest(
                    title = title,
                    created_by = profile.id,
                    owned_by = profile.id
                )

            // getOrThrow turns an API failure into an exception, so the catch below reports it the
            // same way as a profile failure.
            Result.success(
                fortressApiService.createShipment(
                    shipmentToCreate = request
                ).getOrThrow().toShipment()
            )
        } catch (e: Exception) {
            Result.failure(Exception(e.formatApiError(), e))
        }
    }


    override suspend fun createShipmentScan(
        shipmentId: String,
        title: String,
        dimensions: Dimensions?,
        weight: Float?,
        freightClass: String?,
        locationData: LocationData?,
        notes: String?,
        status: String?,
        scanType: ShipmentScanType
    ): Result<ShipmentScan> {
        return try {
            // The profile is loaded first, so a profile failure returns without requesting the
            // organization.
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val org = organizationRepository.fetchOrganization().getOrThrow()
            // The timestamp is taken on the device when the request is built, as the ISO-8601 text
            // of an Instant.
            val createdAtString = Clock.System.now().toString()

            // Null dimensions or location leave all three size fields or both coordinates null
            // together.
            val request = CreateShipmentScanRequest(
                organization_id = org.id,
                V_shipment_id = shipmentId,
                title = title,
                width = dimensions?.width,
                height = dimensions?.height,
                length = dimensions?.length,
                weight = weight,
                freight_class = freightClass,
                latitude = locationData?.latitude?.toFloat(),
                longitude = locationData?.longitude?.toFloat(),
                notes = notes,
                status = status,
                type = run {
                    val typeString = scanType.value
                    // The scan type string is uppercased and matched against ShipmentScanTypeRO
                    // entry names, and a string with no matching entry falls back to UNKNOWN
                    // instead of failing the scan.
                    val convertedType = try {
                        // Capitalize to match the enum entry names
                        ShipmentScanTypeRO.valueOf(typeString.uppercase())
                    } catch (e: Throwable) {
                        // Catch the exception if the string doesn't match an enum entry
                        ShipmentScanTypeRO.UNKNOWN
                    }
                    // The request carries the matched entry's own value, which may differ from
                    // scanType.value.
                    convertedType.value
                },
                created_at = createdAtString,
                created_by = profile.id,
                owned_by = profile.id
            )
            Result.success(
                fortressApiService.createShipmentScan(shipmentScan = request)
                    .getOrThrow()
                    .toShipmentScan()
            )
        } catch (e: Exception) {
            // Unlike createShipment, the message gets a fixed suffix that marks it as a scan
            // failure.
            Result.failure(Exception(e.formatApiError() + ": Failed to create scan.", e))
        }
    }

}
