package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentEntryRO
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentEntryType
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class FortressApiServiceImpl : FortressApiService {

    companion object

    // ── Shipment Queries ──────────────────────────────────────────────────────────

    override suspend fun fetchShipmentScans(shipmentId: String): Result<List<ShipmentScanRO>> {
        return try {
            val url = "$baseUrl/shipment_scans?shipment_id=$shipmentId"
            Log.d("FortressApiService", "Fetch Shipment Scans: $url")
            val response = HttpClient.get(url, headers = getAuthHeaders())
            Result.success(HttpClient.json.decodeFromString<List<ShipmentScanRO>>(response.bodyAsText()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Bulk fetch — sends all shipment_ids in a single URL query param.
    // Caller chunks the list; this method assumes a single safe-sized batch.
    override suspend fun fetchShipmentScans(shipmentIds: List<String>, chunkSize: Int): Result<Map<String, List<ShipmentScanRO>>> {
        return try {
            // An empty list returns an empty map without making a request.
            if (shipmentIds.isEmpty()) return Result.success(emptyMap())
            // The cap is 300 whatever the caller passes, so chunkSize 500 with 350 ids fails. The
            // require throws, but the catch below turns that into Result.failure rather than
            // letting it escape.
            val safeChunkSize = minOf(chunkSize, 300)
            require(shipmentIds.size <= safeChunkSize) {
                "fetchShipmentScans called with ${shipmentIds.size} shipment ids, exceeding the max chunk size of $safeChunkSize. Callers must chunk the list themselves."
            }
            // Each id becomes its own repeated parameter, e.g. ["a","b"] gives
            // "shipment_ids=a&shipment_ids=b".
            val idsParam = shipmentIds.joinToString("&") { "shipment_ids=$it" }
            val url = "$baseUrl/shipment_scans/bulk?$idsParam"
            // Logs only the id count, since the full URL can hold up to 300 ids.
            Log.d("FortressApiService", "Fetch Shipment Scans Bulk: $baseUrl/shipment_scans/bulk?(${shipmentIds.size} ids)")
            val response = HttpClient.get(url, headers = getAuthHeaders())
            val scans: Map<String, List<ShipmentScanRO>> = HttpClient.json.decodeFromString(response.bodyAsText())
            
            Result.success(scans)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Shipment Entries ──────────────────────────────────────────────────────────

    override suspend fun fetchShipmentEntries(shipmentScanId: String): Result<List<ShipmentEntryRO>> {
        return try {
            val url = "$baseUrl/shipment_entries?shipment_scan_id=$shipmentScanId"
            Log.d("FortressApiService", "Fetch Shipment Entries: $url")
            val response = HttpClient.get(url, headers = getAuthHeaders())
            Result.success(HttpClient.json.decodeFromString<List<ShipmentEntryRO>>(response.bodyAsText()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createPickTicketShipmentEntry(
        shipmentId: String,
        shipmentScanId: String,
        jobId: String,
        fileName: String,
        createdById: String
    ): Result<ShipmentEntryRO> {
        // For example, jobId "j1" and fileName "a.jpg" give "pick-ticket-images/j1_a.jpg". The
        // type is always JPG.
        val storagePath = "pick-ticket-images/${jobId}_$fileName"
        return createShipmentEntry(shipmentId, shipmentScanId, ShipmentEntryType.JPG, fileName, null, storagePath, null, null, createdById)
    }

    override suspend fun fetchMostRecentShipmentSnapshots(shipmentIds: List<String>): Result<Map<String, List<ShipmentEntryRO>>> {
        return try {
            if (shipmentIds.isEmpty()) return Result.success(emptyMap())
            val safeBatchSize = 200
            // Fetch each batch of ids concurrently, one map per batch
            val chunks = coroutineScope {
                // For example, 450 ids become batches of 200, 200 and 50. If any batch throws,
                // coroutineScope cancels the other batches and the exception reaches the catch.
                shipmentIds.chunked(safeBatchSize).map { ids ->
                    async { fetchMostRecentShipmentSnapshotsChunk(ids) }
                }.awaitAll()
            }

            // Later batches overwrite earlier keys, so a repeated id keeps the last batch's
            // entries.
            val combinedEntries = mutableMapOf<String, List<ShipmentEntryRO>>()
            for (chunk in chunks) {
                combinedEntries.putAll(chunk)
            }
            
            Result.success(combinedEntries)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
