package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentEntryRO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Splits a `/shipment_entries/most_recent/bulk` call across multiple parallel requests
 * of at most [maxShipmentIds] IDs each. Returns the per-chunk maps.
 */
internal suspend fun CoroutineScope.fetchMostRecentShipmentEntriesInChunks(
    shipmentIds: List<String>,
    maxShipmentIds: Int,
    service: FortressApiServiceImpl,
    entryType: String
): List<Map<String, ShipmentEntryRO>> {
    // maxShipmentIds must be positive or chunked throws. 250 IDs at 100 give chunks of 100, 100
    // and 50. No IDs means no requests.
    val chunks = shipmentIds.chunked(maxShipmentIds)
    // Results keep chunk order, and the maps are not merged.
    return chunks.map { chunk ->
        async { fetchMostRecentShipmentEntriesChunk(service, chunk, entryType) }
    }.awaitAll()
}
