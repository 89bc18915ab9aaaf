/*
 * Calls a REST backend to create shipment entries and read shipment scans, and returns each
 * outcome as a Result instead of throwing. Creating an entry turns its non-null fields into a JSON
 * map and POSTs it. The pick-ticket variant fixes the type as JPG and builds the storage path
 * before delegating. Scan lookups GET either one shipment id, or many ids split into chunks that
 * are fetched concurrently and merged into one map. Every request uses baseUrl and getAuthHeaders.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentEntryRO
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentEntryType
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString

class FortressApiServiceImpl: FortressApiService {

    companion object;


    private suspend fun createShipmentEntry(
        shipmentId: String?,
        shipmentScanId: String?,
        type: ShipmentEntryType,
        title: String?,
        status: String?,
        storagePath: String?,
        storageId: String?,
        processedAt: String?,
        createdById: String?
    ): Result<ShipmentEntryRO> {
        // The first try covers building and sending the request, and any failure there returns at
        // once, so the second try only deals with the response.
        val response = try {

            // Null arguments are filtered out, so the body carries only the fields given; the type
            // goes as its lowercase enum name, e.g. JPG becomes "jpg".
            val payload = mapOf(
                "shipment_id" to shipmentId,
                "shipment_scan_id" to shipmentScanId,
                "type" to type.name.lowercase(),
                "title" to title,
                "status" to status,
                "storage_path" to storagePath,
                "storage_id" to storageId,
                "processed_at" to processedAt,
                "created_by_id" to createdById
            ).filterValues { it != null }

            val url = "$baseUrl/shipment_entries"
            Log.d("FortressApiService", "Create Shipment Entry: $url")

            val headers = getAuthHeaders()
            // The value serializer is nullable to match the map's String? type, even though
            // filtering leaves no null values.
            val body = HttpClient.json.encodeToString(
                MapSerializer(String.serializer(), String.serializer().nullable),
                payload
            ).encodeToByteArray()

            HttpClient.request(
                "POST",
                url,
                headers,
                body
            )

            
        } catch (e: Exception) {
            return Result.failure(e)
        }

        return try {
            // A non-success status becomes a failure carrying the status code; a decode error on a
            // success body is caught below.
            if (response.isSuccessful) {
                val json = response.bodyAsText()
                Result.success(HttpClient.json.decodeFromString<ShipmentEntryRO>(json))
            } else {
                Result.failure(Exception("Entry creation failed: ${response.statusCode}"))
            }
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

        // Example: jobId "42" and fileName "a.jpg" give "pick-ticket-images/42_a.jpg".
        val storagePath = "pick-ticket-images/${jobId}_${fileName}"

        // Status, storage id and processed time are passed as null, so they are left out of the
        // request body.
        return createShipmentEntry(
            shipmentId = shipmentId,
            shipmentScanId = shipmentScanId,
            type = ShipmentEntryType.JPG,
            title = fileName,
            status = null,
            storagePath = storagePath,
            storageId = null,
            processedAt = null,
            createdById = createdById
        )
    }

    override suspend fun fetchShipmentScans(
        shipmentId: String
    ): Result<List<ShipmentScanRO>> {
        return try {
            val url = "$baseUrl/shipment_scans?shipment_id=$shipmentId"
            Log.d("FortressApiService", "Fetch Shipment Scans: $url")

            val response = HttpClient.get(
                url,
                getAuthHeaders()
            )

            // The body is decoded without checking the status code, so a reply that isn't a scan
            // list ends as a decoding failure.
            val json = response.bodyAsText()
            HttpClient.json.decodeFromString<List<ShipmentScanRO>>(json).let { Result.success(it) }

        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    override suspend fun fetchShipmentScans(
        shipmentIds: List<String>
    ): Result<Map<String, List<ShipmentScanRO>>> {
        return try {
            // An empty id list returns an empty map without sending any request.
            if (shipmentIds.isEmpty()) return Result.success(emptyMap())

            // Example: 600 ids split into chunks of 250, 250 and 100, which makes three requests.
            val maxShipmentIds = 250

            // Fetch the scans concurrently in chunks of at most maxShipmentIds ids
            val separateMaps = coroutineScope {
                // coroutineScope waits for every chunk, and if one request fails the others are
                // cancelled and the exception reaches the catch below.
                shipmentIds.chunked(maxShipmentIds).map { chunk ->
                    async {
                        // The ids are joined with commas into a single query parameter and are not
                        // URL-encoded here.
                        val shipmentIdsString = chunk.joinToString(",")
                        val url = "$baseUrl/shipment_scans?shipment_id=$shipmentIdsString"
                        Log.d("FortressApiService", "Fetch Shipment Scans (Batch): $url")

                        val response = HttpClient.get(
                            url,
                            getAuthHeaders()
                        )

                        val json = response.bodyAsText()
                        // Each batch reply is decoded as a map keyed by shipment id.
                        val responseMap: Map<String, List<ShipmentScanRO>> =
                            HttpClient.json.decodeFromString(json)

                        responseMap
                    }
                }.awaitAll()
            }

            val combinedScans = mutableMapOf<String, List<ShipmentScanRO>>()
            // If the same id appears in more than one chunk, the later chunk's entry replaces the
            // earlier one.
            separateMaps.forEach { chunkMap ->
                combinedScans.putAll(chunkMap)
            }

            Result.success(combinedScans)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }


}
