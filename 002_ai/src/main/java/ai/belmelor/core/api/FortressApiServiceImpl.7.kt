package ai.belmelor.core.api

import ai.belmelor.core.api.models.ShipmentEntryRO
import ai.belmelor.core.api.models.SnapshotsRO
import ai.belmelor.core.common.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// This excerpt shows part of the class FortressApiServiceImpl: the suspend functions that
// fetch shipment entries, download files and upload a shipment scan zip over HttpClient.
// Members used here and declared in other parts of the class:
//   val baseUrl: String
//   fun getAuthHeaders(authToken: String? = null): Map<String, String>
class FortressApiServiceImpl : FortressApiService {

    companion object {
        private const val TAG = "FortressApiService"
    }

    override suspend fun fetchMostRecentShipmentEntries(
        shipmentIds: List<String>,
        entryType: String,
    ): Result<Map<String, ShipmentEntryRO>> {
        // Every failure, from any chunk included, is returned as Result.failure instead of being
        // thrown to the caller.
        return try {
            // An empty id list returns an empty map without sending any request.
            if (shipmentIds.isEmpty()) return Result.success(emptyMap())

            // Upper bound of shipment ids sent in a single request
            val maxShipmentIds = 200

            // Chunks are fetched concurrently inside coroutineScope, so if one chunk fails the
            // others are cancelled and the exception reaches the catch below. For example, 450 ids
            // become chunks of 200, 200 and 50, sent as three parallel requests.
            val separateMaps =
                coroutineScope {
                    shipmentIds
                        .chunked(maxShipmentIds)
                        .map { chunk: List<String> ->
                            async { fetchMostRecentShipmentEntriesChunk(chunk, entryType) }
                        }.awaitAll()
                }

            // awaitAll keeps chunk order, and LinkedHashMap keeps insertion order. If an id
            // appears in more than one chunk, the entry from the later chunk wins.
            val combinedEntries = LinkedHashMap<String, ShipmentEntryRO>()
            separateMaps.forEach { chunkMap -> combinedEntries.putAll(chunkMap) }
            Result.success(combinedEntries)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun downloadUrl(url: String): Result<ByteArray> {
        try {
            // The query string of a presigned url carries its signature, so it is not logged
            Log.d(TAG, "Download Presigned Url: ${url.substringBefore('?')}")

            val client = HttpClient
            // Unlike the storage downloads, this sends no auth headers and relies on the presigned
            // url's own signature.
            val response = client.get(url)
            if (!response.isSuccessful) {
                return Result.failure(Exception("Image download by url failed: ${response.statusCode}"))
            }

            return Result.success(response.body)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    override suspend fun downloadImageFile(storageKey: String): Result<ByteArray> {
        try {
            val url = "$baseUrl/storage/images/$storageKey"
            Log.d(TAG, "Download Image File: $url")

            val client = HttpClient

            val response = client.get(url, getAuthHeaders())
            if (!response.isSuccessful) {
                return Result.failure(Exception("Image download failed: ${response.statusCode}"))
            }

            return Result.success(response.body)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    override suspend fun downloadPLYFile(
        storageKey: String,
        onProgress: (suspend (downloadedBytes: Long, totalBytes: Long) -> Unit)?,
    ): Result<ByteArray> =
        try {
            val url = "$baseUrl/storage/pointclouds/$storageKey"
            Log.d(TAG, "Download PLY File: $url")

            val client = HttpClient
            val response = client.downloadBinary(url, getAuthHeaders(), onProgress)
            if (!response.isSuccessful) {
                Result.failure(Exception("PLY download failed: ${response.statusCode}"))
            } else {
                Result.success(response.body)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    override suspend fun uploadShipmentScanZip(
        organizationId: String,
        shipmentId: String,
        shipmentScanId: String,
        data: ByteArray,
    ): Result<SnapshotsRO> {
        try {
            val url = "$baseUrl/storage/zips?organization_id=$organizationId&shipment_id=$shipmentId&shipment_scan_id=$shipmentScanId"
            Log.d(TAG, "Upload Shipment Scan Zip: $url")

            val client = HttpClient
            val response =
                client.postMultipart(
                    url = url,
                    headers = getAuthHeaders(),
                    filename = "snapshots.zip",
                    fileData = data,
                    mediaType = "application/zip",
                )
            if (!response.isSuccessful) {
                return Result.failure(Exception("Snapshot zip upload failed: ${response.statusCode}"))
            }

            // A body that cannot be decoded as SnapshotsRO throws here and is returned as a
            // failure, even though the upload itself succeeded.
            val json = response.bodyAsText()
            val result = HttpClient.json.decodeFromString(SnapshotsRO.serializer(), json)
            return Result.success(result)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }
}
