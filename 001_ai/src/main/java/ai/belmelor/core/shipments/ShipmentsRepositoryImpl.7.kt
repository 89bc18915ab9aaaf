/*
 * Keeps shipment scans and shipment entries in two in-memory state flows, each keyed by shipment
 * id. Fetching loads entries on a background dispatcher, stores them and returns them in a Result.
 * Each scan update adds approval fields to the caller's metadata and passes the result to
 * updateShipmentScan. On success, the returned scan replaces the cached scan with the same id.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class ShipmentsRepositoryImpl : ShipmentsRepository {

    /**
     * The entry loading in fetchMostRecentShipmentEntries runs on this dispatcher.
     */
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default

    // Separate state for different types of data
    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())
    private val _shipmentEntries = MutableStateFlow<Map<String, List<ShipmentEntry>>>(emptyMap())

    companion object

    override suspend fun fetchMostRecentShipmentEntries(
        shipmentIds: List<String>,
    ): Result<Map<String, List<ShipmentEntry>>> = try {
        // An empty id list returns an empty success and leaves the cached entries untouched.
        if (shipmentIds.isEmpty()) {
            return Result.success(emptyMap())
        }

        // After loading, the whole _shipmentEntries map is replaced by this result rather than
        // merged, so ids cached by earlier calls but absent here drop out.
        var entriesMap: Map<String, List<ShipmentEntry>> = emptyMap()
        withContext(dispatcher) {
            entriesMap = loadMostRecentShipmentEntries(shipmentIds)
        }

        // Update state
        _shipmentEntries.value = entriesMap

        Result.success(entriesMap)

    } catch (e: Exception) {
        // If loading throws, the failure is returned before the state assignment runs, so the
        // previous entries stay cached.
        Result.failure(e)
    }

    /**
     * Checks run in order, so a message containing both "timeout" and "auth" yields the network
     * text. A null message falls through to the else branch and comes back as the unknown-error
     * text.
     */
    private fun formatApiError(exception: Exception): String {
        val message = exception.message ?: "Unknown error occurred"

        // Handle specific API errors
        return when {
            message.contains("serialization", ignoreCase = true) ||
                    message.contains("Fields", ignoreCase = true) -> "Failed to process server response. Please try again."
            message.contains("network", ignoreCase = true) ||
                    message.contains("timeout", ignoreCase = true) -> "Network error. Please check your connection and try again."
            message.contains("auth", ignoreCase = true) -> "Authentication expired. Please sign in again."
            else -> message
        }
    }

    override suspend fun updateShipmentScanQualityApprovedByUser(
        scanId: String,
        approved: Boolean,
        currentMetadata: Map<String, Any>
    ): Result<ShipmentScan> {
        val approvalKey = "approved_scan_quality"
        // The right-hand map wins on key clashes, so this flag overrides any approval value
        // already in currentMetadata.
        val finalMetadata = currentMetadata + mapOf(approvalKey to approved)
        val result = updateShipmentScan(scanId, finalMetadata)

        if (result.isSuccess) {
            val updatedScan = result.getOrThrow()
            _shipmentScans.update { prev ->
                val updatedMap = prev.toMutableMap()
                // Only the scan with a matching id is swapped and the list order is kept. If the
                // shipment has no cached list, an empty list is stored and the updated scan is not
                // added.
                updatedMap[updatedScan.shipment_id] = updatedMap[updatedScan.shipment_id]?.map { scan ->
                    if (scan.id == scanId) updatedScan else scan
                } ?: emptyList()
                updatedMap
            }
        }

        return result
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

        // The reviewed and approval flags are always overwritten. Reasons are written only for a
        // disapproval with a non-empty list, so otherwise any reasons already in currentMetadata
        // carry over unchanged.
        val finalMetadata = currentMetadata.toMutableMap().apply {
            this[reviewedKey] = reviewed
            this[approvalKey] = approved
            if (!approved && !disapprovalReasons.isNullOrEmpty()) {
                this[reasonsKey] = disapprovalReasons
            }
        }

        val result = updateShipmentScan(scanId, finalMetadata)

        if (result.isSuccess) {
            val updatedScan = result.getOrThrow()
            _shipmentScans.update { prev ->
                val updatedMap = prev.toMutableMap()
                // Here the cache key is the shipmentId argument, not the shipment id carried on
                // the returned scan.
                updatedMap[shipmentId] = updatedMap[shipmentId]?.map { scan ->
                    if (scan.id == scanId) updatedScan else scan
                } ?: emptyList()
                updatedMap
            }
        }

        // The updater's Result is returned as is, and the cache changes only on success.
        return result
    }

}
