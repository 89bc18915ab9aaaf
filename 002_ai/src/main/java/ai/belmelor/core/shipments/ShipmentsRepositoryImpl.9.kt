package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipmentEntry
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val dispatcher: CoroutineDispatcher
) : ShipmentsRepository {

    // Cached shipment entries
    private val _shipmentEntries = MutableStateFlow<Map<String, List<ShipmentEntry>>>(emptyMap())

    override suspend fun fetchShipmentEntries(shipmentScanId: String): Result<List<ShipmentEntry>> {
        return try {
            Result.success(
                fortressApiService.fetchShipmentEntries(shipmentScanId)
                    .getOrThrow()
                    .map { it.toShipmentEntry() }
                    .also { shipmentEntries ->
                        updateShipmentEntriesState(shipmentEntries)
                        Log.d(TAG, "Fetched ${shipmentEntries.size} shipment entries for scan id $shipmentScanId")
                    }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch shipment entries for scan id: $shipmentScanId")
            Result.failure(e)
        }
    }

    override suspend fun fetchMostRecentShipmentEntries(shipmentIds: List<String>): Result<Map<String, List<ShipmentEntry>>> {
        return try {
            // An empty id list returns at once without calling the API or touching the cache.
            if (shipmentIds.isEmpty()) {
                return Result.success(emptyMap())
            }
            var entriesMap: Map<String, List<ShipmentEntry>> = emptyMap()
            withContext(dispatcher) {
                // Entries are fetched one id at a time, in list order. The first failed fetch
                // throws, which aborts the whole call so the cache is left untouched.
                entriesMap = shipmentIds.associateWith { shipmentId ->
                    fortressApiService.fetchMostRecentShipmentEntries(shipmentId)
                        .getOrThrow()
                        .map { it.toShipmentEntry() }
                }
            }
            // Merging overwrites only the fetched ids and keeps the others. For example, a cache
            // holding a and b plus a result for b and c gives a, the new b, and c.
            _shipmentEntries.update { currentMap ->
                currentMap + entriesMap
            }
            Result.success(entriesMap)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Records the user's quality approval for a scan by merging it into [currentMetadata]
     * and updating the scan.
     */
    override suspend fun updateShipmentScanQualityApprovedByUser(
        scanId: String,
        approved: Boolean,
        currentMetadata: Map<String, Any>
    ): Result<ShipmentScan> {
        val approvalKey = "approved_scan_quality"
        // This works on a copy, so the caller's map is never modified. The approval flag
        // overwrites any earlier value.
        val mergedMetadata = currentMetadata.toMutableMap().apply {
            put(approvalKey, approved)
        }
        // Cached state changes only when the update succeeds.
        return updateShipmentScan(scanId, mergedMetadata).onSuccess { updatedScan ->
            updateShipmentScanState(updatedScan)
        }
    }

    override suspend fun updateShipmentScanReviewed(
        scanId: String,
        shipmentId: String,
        reviewed: Boolean,
        approved: Boolean,
        currentMetadata: Map<String, Any>,
        disapprovalReasons: List<String>?
    ): Result<ShipmentScan> {
        val reviewedKey = "reviewed"
        val approvalKey = "approved_scan_quality"
        val reasonsKey = "disapproval_reasons"
        val mergedMetadata = currentMetadata.toMutableMap().apply {
            put(reviewedKey, reviewed)
            put(approvalKey, approved)
            // Reasons are written only when the scan is disapproved and the list is non-empty.
            // Otherwise any reasons already in currentMetadata are carried over unchanged.
            if (!approved) {
                if (!disapprovalReasons.isNullOrEmpty())
                    put(reasonsKey, disapprovalReasons)
            }
        }
        return updateShipmentScan(scanId, mergedMetadata).onSuccess { updatedScan ->
            updateShipmentScanState(updatedScan)
        }
    }

    private fun formatApiError(exception: Exception): String {
        val message = exception.message ?: "Unknown error occurred"

        // The first matching branch wins, so a message containing both "network" and "auth" maps
        // to the network text.
        return when {
            message.contains("serialization", ignoreCase = true) ||
            message.contains("Fields", ignoreCase = true) ->
                "Failed to process server response. Please try again."
            message.contains("network", ignoreCase = true) ||
            message.contains("timeout", ignoreCase = true) ->
                "Network error. Please check your connection and try again."
            message.contains("auth", ignoreCase = true) ->
                "Authentication expired. Please sign in again."
            else -> message
        }
    }

    companion object {
        private const val TAG = "ShipmentsRepository"
    }
}
