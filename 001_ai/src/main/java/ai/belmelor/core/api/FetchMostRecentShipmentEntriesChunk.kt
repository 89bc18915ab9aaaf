/*
 * Fetches, in one authenticated GET, the most recent shipment entry of one entry type for a batch
 * of shipment IDs, and decodes the JSON object body into a map keyed by string.
 * fetchMostRecentShipmentEntriesInChunks runs it once for each chunk.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentEntryRO
import ai.belmelor.core.common.Log
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Worker for one chunk of [fetchMostRecentShipmentEntriesInChunks].
 */
internal suspend fun fetchMostRecentShipmentEntriesChunk(
    service: FortressApiServiceImpl,
    ids: List<String>,
    entryType: String
): Map<String, ShipmentEntryRO> {
    // Each ID becomes its own repeated key, so ["a","b"] gives "shipment_ids=a&shipment_ids=b".
    val queryParams = ids.joinToString("&") { "shipment_ids=$it" }
    // entry_type already opens the query string, so the IDs are joined on with "&" below.
    val urlWithoutParams = "${service.getBaseUrl()}/shipment_entries/most_recent/bulk?entry_type=$entryType"
    Log.d("FortressApiService", "Fetch Most Recent Shipment Entries: $urlWithoutParams&(a lot of them)")
    val response = HttpClient.get("$urlWithoutParams&$queryParams", service.getAuthHeaders())
    return HttpClient.json.decodeFromString(
        MapSerializer(String.serializer(), ShipmentEntryRO.serializer()),
        response.bodyAsText()
    )
}
