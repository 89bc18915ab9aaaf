/*
 * Fetches the recent snapshot lists for a batch of shipment IDs in one authenticated GET, and
 * decodes the JSON object body into a map from string key to a list of ShipmentEntryRO.
 * fetchMostRecentShipmentSnapshotsInChunks runs it once for each chunk.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentEntryRO
import ai.belmelor.core.common.Log
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Worker for one chunk of [fetchMostRecentShipmentSnapshotsInChunks].
 */
internal suspend fun fetchMostRecentShipmentSnapshotsChunk(
    service: FortressApiServiceImpl,
    ids: List<String>
): Map<String, List<ShipmentEntryRO>> {
    val queryParams = ids.joinToString("&") { "shipment_ids=$it" }
    // No fixed parameter comes before the IDs here, so they follow "?" directly.
    val url = "${service.getBaseUrl()}/shipment_entries/recent/snapshots/bulk"
    // The logged URL leaves out the ID list.
    Log.d("FortressApiService", "Fetch Most Recent Shipment Snapshots: $url?(a lot of ids)")
    val response = HttpClient.get("$url?$queryParams", service.getAuthHeaders())
    return HttpClient.json.decodeFromString(
        MapSerializer(String.serializer(), ListSerializer(ShipmentEntryRO.serializer())),
        response.bodyAsText()
    )
}
