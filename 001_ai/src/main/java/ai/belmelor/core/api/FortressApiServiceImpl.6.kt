/*
 * Wraps calls to a remote shipment and storage API as suspend functions that each return a Result,
 * so a thrown exception becomes a failure instead of reaching the caller. Requests go through
 * HttpClient, with getAuthHeaders on every call except the presigned download, and JSON bodies are
 * decoded with HttpClient.json. Both batch lookups follow one path: split the IDs into groups of
 * 200, post each group concurrently inside a coroutineScope, then merge the per-group maps into
 * one. Image downloads return the raw body bytes and turn a non-successful status into a failure
 * carrying the status code.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentEntryRO
import ai.belmelor.core.common.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class FortressApiServiceImpl : FortressApiService {

    companion object

    /**
     * Fetch shipment entries by scan ID
     * GET /shipment_entries?shipment_scan_id={scanId}
     */
    override suspend fun fetchShipmentEntries(shipmentScanId: String): Result<List<ShipmentEntryRO>> {
        return try {
            val url = "${baseUrl}/shipment_entries?shipment_scan_id=$shipmentScanId"
            Log.d("FortressApiService", "Fetch Shipment Entries: $url")
            val response = HttpClient.get(
                url = url,
                headers = getAuthHeaders()
            )

            // The body is decoded whatever the status code, so a body that does not parse as a
            // list of entries ends up as a failure through the catch.
            val jsonStr = response.bodyAsText()
            Result.success(HttpClient.json.decodeFromString<List<ShipmentEntryRO>>(jsonStr))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Splits shipmentIds into chunks and fetches snapshots in parallel.
     */
    override suspend fun fetchMostRecentShipmentSnapshots(
        shipmentIds: List<String>
    ): Result<Map<String, List<ShipmentEntryRO>>> {
        return try {
            // An empty list returns an empty map at once, without sending any request.
            if (shipmentIds.isEmpty()) {
                return Result.success(emptyMap())
            }

            // Maximum number of shipments to send in a single batch request
            val maxShipmentIds = 200
            // coroutineScope returns only after every chunk finishes; if any request or decode
            // throws, the other chunks are cancelled and the exception reaches the catch, so the
            // caller gets one failure rather than partial results.
            val separateMaps = coroutineScope {
                // For example 450 IDs become chunks of 200, 200 and 50, which means three
                // concurrent POSTs to the same endpoint.
                shipmentIds.chunked(maxShipmentIds).map { chunk ->
                    async {
                        val url = "$baseUrl/shipment_snapshots/latest-batch"
                        val requestBody = BatchLatestRequestRO(shipmentIds = chunk)
                        val response = HttpClient.post(
                            url = url,
                            body = requestBody,
                            headers = getAuthHeaders()
                        )
                        HttpClient.json.decodeFromString<Map<String, List<ShipmentEntryRO>>>(
                            response.bodyAsText()
                        )
                    }
                }.awaitAll()
            }

            // Combine all results
            val combinedEntries = mutableMapOf<String, List<ShipmentEntryRO>>()
            // awaitAll keeps chunk order, and putAll lets a later chunk overwrite, so a key
            // present in several chunk maps keeps the value from the last of those chunks.
            separateMaps.forEach { chunkMap ->
                combinedEntries.putAll(chunkMap)
            }

            Result.success(combinedEntries)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Splits shipmentIds into chunks and fetches entries in parallel.
     */
    override suspend fun fetchMostRecentShipmentEntries(
        shipmentIds: List<String>,
        entryType: String
    ): Result<Map<String, ShipmentEntryRO>> {
        return try {
            // As with the snapshot batch, empty input means no request and an empty map.
            if (shipmentIds.isEmpty()) {
                return Result.success(emptyMap())
            }

            // Maximum number of shipments to send in a single batch request
            val maxShipmentIds = 200
            val separateMaps = coroutineScope {
                shipmentIds.chunked(maxShipmentIds).map { chunk ->
                    async {
                        // The same entryType goes to every chunk; each ID maps to one entry here,
                        // whereas the snapshot batch maps each ID to a list.
                        val url = "$baseUrl/shipment_entries/latest-batch?entry_type=$entryType"
                        val requestBody = BatchLatestRequestRO(shipmentIds = chunk)
                        val response = HttpClient.post(
                            url = url,
                            body = requestBody,
                            headers = getAuthHeaders()
                        )
                        HttpClient.json.decodeFromString<Map<String, ShipmentEntryRO>>(
                            response.bodyAsText()
                        )
                    }
                }.awaitAll()
            }

            // Combine all results
            val combinedEntries = mutableMapOf<String, ShipmentEntryRO>()
            // Merged the same way as the snapshots, so on a duplicate key the later chunk's value
            // is kept.
            separateMaps.forEach { chunkMap ->
                combinedEntries.putAll(chunkMap)
            }

            Result.success(combinedEntries)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Download an image file by presigned url
     */
    override suspend fun downloadUrl(
        url: String
    ): Result<ByteArray> {
        return try {
            // The query string of a presigned url carries its signature, so it stays out of the log
            Log.d("FortressApiService", "Download Presigned Url: ${url.substringBefore('?')}")
            // No auth headers are sent here, unlike every other request in this class.
            val response = HttpClient.get(
                url = url
            )

            // The body is returned only on a successful status; otherwise the failure reports just
            // the status code.
            if (response.isSuccessful) {
                Result.success(response.body)
            } else {
                Result.failure(Exception("Image download by url failed: ${response.statusCode}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Download an image file by storage key
     * GET /storage/images/{storageKey}
     */
    override suspend fun downloadImageFile(
        storageKey: String
    ): Result<ByteArray> {
        return try {
            // storageKey is appended as the last path segment exactly as given.
            val url = "$baseUrl/storage/images/$storageKey"
            Log.d("FortressApiService", "Download Image File: $url")
            val response = HttpClient.get(
                url = url,
                headers = getAuthHeaders()
            )

            // A non-successful status becomes a failure with its code, and any exception from the
            // request itself is caught below.
            if (response.isSuccessful) {
                Result.success(response.body)
            } else {
                Result.failure(Exception("Image download failed: ${response.statusCode}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
