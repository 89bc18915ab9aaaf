package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.profile.UserProfile
import ai.belmelor.core.shipments.models.Shipment

/** Returns the (shipmentId, Result) pair for a single shipment archive call. */
internal suspend fun ShipmentsRepositoryImpl.archiveShipmentResult(
    shipmentId: String,
    profile: UserProfile,
): Pair<String, Result<Shipment>> {
    // Returning the id with its result lets concurrent callers report which shipment failed;
    // failures pass through map unchanged.
    val result = fortressApiService.archiveShipment(shipmentId, profile.id)
    return shipmentId to result.map { it.toShipment() }
}
