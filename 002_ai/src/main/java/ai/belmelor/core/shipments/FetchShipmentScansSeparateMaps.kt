package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.ShipmentScanRO
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fetches shipment scans in parallel chunks and returns separate maps
 *
 * @param shipmentIds List of shipment IDs to fetch scans for
 * @return List of maps, each containing shipmentId -> list of scans
 */
suspend fun fetchShipmentScansSeparateMaps(
    shipmentIds: List<String>,
    repository: ShipmentsRepositoryImpl
): List<Map<String, List<ShipmentScanRO>>> = coroutineScope {
    // At most 300 ids per request, fetched concurrently: 650 ids give chunks of 300, 300 and 50.
    shipmentIds.chunked(300).map { shipmentIdsChunk ->
        async {
            // One failed chunk throws, cancelling the other chunks and failing the whole call.
            repository.fortressApiService
                .fetchShipmentScans(
                    shipmentIdsChunk
                ).getOrThrow()
        }
    }.awaitAll()
}
