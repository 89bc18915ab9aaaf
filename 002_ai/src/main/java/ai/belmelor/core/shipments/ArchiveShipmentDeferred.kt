/*
 * Asks the API service to archive one shipment for the profile's id and turns the returned record
 * into a Shipment. On success, it also removes that shipment from the repository's shared
 * _shipments flow. It returns the id paired with the result, so each outcome carries the id it
 * belongs to.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.profile.UserProfile
import ai.belmelor.core.shipments.models.Shipment
import kotlinx.coroutines.flow.update

internal suspend fun archiveShipmentDeferred(
    repository: ShipmentsRepositoryImpl,
    shipmentId: String,
    profile: UserProfile
): Pair<String, Result<Shipment>> {
    val archiveShipmentResult = repository.fortressApiService
        .archiveShipment(
            shipmentId,
            profile.id
        ).let { shipmentResult ->
            if (shipmentResult.isSuccess) {
                Result.success(shipmentResult.getOrThrow().toShipment())
            } else {
                // A failed Result always holds an exception, so the non-null assertion here does
                // not throw.
                Result.failure(shipmentResult.exceptionOrNull()!!)
            }
        }
    // The shipment is dropped from the local list only once the archive has succeeded
    if (archiveShipmentResult.isSuccess) repository._shipments.update { currentShipments ->
        currentShipments?.filter { it.id != shipmentId } ?: emptyList()
    }
    return shipmentId to archiveShipmentResult
}
