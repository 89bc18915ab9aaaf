/*
 * Fetches the scan lists for a batch of shipment IDs in one authenticated GET to
 * /shipment_scans/bulk, and decodes the JSON object body into a map from string key to a list of
 * ShipmentScanRO. It handles one chunk of a parallel request.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.common.Log
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Worker for one chunk of a parallel `/shipment_scans/bulk` request.
 */
internal suspend fun fetchShipmentScansChunk(
    service: FortressApiServiceImpl,
    ids: List<String>
): Map<String, List<ShipmentScanRO>> {
    val queryParams = ids.joinToString("&") { "shipment_ids=$it" }
    // The full URL, IDs included, is built here, while the log line below rebuilds only the base
    // path.
    val url = "${service.getBaseUrl()}/shipment_scans/bulk?$queryParams"
    Log.d("FortressApiService", "Fetch Shipment Scans Bulk: ${service.getBaseUrl()}/shipment_scans/bulk?(parallel chunk request)")
    val response = HttpClient.get(url, service.getAuthHeaders())
    // If the body is not a JSON object of this shape, decodeFromString throws.
    return HttpClient.json.decodeFromString(
        MapSerializer(String.serializer(), ListSerializer(ShipmentScanRO.serializer())),
        response.bodyAsText()
    )
}
