/*
 * Fetches a profile's shipment list and one shipment's scans at the same time, refreshes the
 * repository's cached shipments and per-shipment scan map, then returns that shipment with its
 * scans. Errors are thrown inside coroutineScope, so they reach the caller as exceptions rather
 * than as Result.failure.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.profile.UserProfile
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun ShipmentsRepositoryImpl.fetchShipmentAndScans(
    profile: UserProfile,
    shipmentId: String
): Result<Pair<Shipment, List<ShipmentScan>>> = coroutineScope {
    val shipmentsDeferred = async { fortressApiService.fetchShipments(profile.id).getOrThrow().shipments }
    val scansDeferred = async { fetchScans(shipmentId) }

    val shipmentsRo = shipmentsDeferred.await()
    val scansRo = scansDeferred.await()

    // When the list is null, the previous cache is kept and the lookup below searches it instead.
    if (shipmentsRo != null) {
        _shipments.value = shipmentsRo.map { it.toShipment() }
    }

    val shipment =
        _shipments.value.find { it.id == shipmentId } ?: throw Exception("Shipment does not exist")

    val scans = scansRo.map { it.toShipmentScan() }
    // Adding the pair to the map replaces any earlier scans stored under the same shipmentId.
    _shipmentScans.update { map -> map + (shipmentId to scans) }

    Result.success(Pair(shipment, scans))
}
