package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentEntryRO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Splits a `/shipment_entries/recent/snapshots/bulk` call across multiple parallel
 * requests of at most [maxShipmentIds] IDs each. Returns the per-chunk maps.
 */
internal suspend fun CoroutineScope.fetchMostRecentShipmentSnapshotsInChunks(
    shipmentIds: List<String>,
    maxShipmentIds: Int,
    service: FortressApiServiceImpl
): List<Map<String, List<ShipmentEntryRO>>> {
    // Chunking matches the entries variant: maxShipmentIds must be positive, and the last chunk
    // holds the remainder.
    val chunks = shipmentIds.chunked(maxShipmentIds)
    // Output keeps chunk order.
    return chunks.map { chunk ->
        async { fetchMostRecentShipmentSnapshotsChunk(service, chunk) }
    }.awaitAll()
}
