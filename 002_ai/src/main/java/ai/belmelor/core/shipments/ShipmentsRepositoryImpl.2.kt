package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentTree
import kotlin.Result
import kotlin.math.min
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ShipmentsRepositoryImpl : ShipmentsRepository {

    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())

    // Create a coroutine scope for managing async operations
    private val pollingScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var pollingTreesJob: Job? = null
    private val POLLING_PROCESSING_INTERVAL_MS = 20000L
    private val PROCESSING_WINDOW_MS = 5 * 60 * 1000L // 5 minutes in milliseconds

    // Running per-shipment polling operations, guarded by pollingLock
    private val pollingJobs = mutableMapOf<String, Deferred<Result<List<ShipmentScan>>>>()
    private val pollingLock = Mutex()

    companion object

    /**
     * Checks if a scan was created within the last 5 minutes
     */
    private fun isScanCreatedInLast5Minutes(createdAt: String?): Boolean {
        // A missing or blank timestamp means the scan is never treated as processing.
        if (createdAt.isNullOrBlank()) return false

        return try {
            val createdDate = Instant.parse(createdAt)
            val now = Clock.System.now().toEpochMilliseconds()
            val timeDiff = now - createdDate.toEpochMilliseconds()
            // The window is inclusive at both ends (0 to 300000 ms), and a creation time in the
            // future gives a negative difference, so such scans never count as recent.
            timeDiff in 0..PROCESSING_WINDOW_MS
        } catch (e: Exception) {
            // An unparseable timestamp is logged and treated as not recent rather than failing the
            // poll.
            Log.w("ShipmentsRepository", "Failed to parse date: $createdAt", e)
            false
        }
    }

    /**
     * Collects the scans in "processing" status that were created within the last 5 minutes
     */
    private fun getProcessingScans(): List<Pair<String, ShipmentScan>> {
        val allScans = _shipmentScans.value
        val processingScans = mutableListOf<Pair<String, ShipmentScan>>()

        allScans.forEach { (shipmentId, scans) ->
            scans.forEach { scan ->
                if (scan.status == "processing" && isScanCreatedInLast5Minutes(scan.created_at)) {
                    processingScans.add(shipmentId to scan)
                }
            }
        }

        return processingScans
    }

    /**
     * Starts polling for processing scans
     */
    private fun startPollingProcessingScans(
        pollInterval: Long = 20000L
    ) {
        // Cancelling any earlier loop first keeps at most one polling loop running.
        stopPollingProcessingScans()

        pollingTreesJob = pollingScope.launch {
            while (isActive) {
                try {
                    // getOrThrow turns a failed fetch into an exception so the catch below applies
                    // the error back-off.
                    fetchShipmentScans(shipmentIds = getShipments().value.map { it.id }).getOrThrow()
                    Log.d(
                        "ShipmentsRepository",
                        "Successfully polled ${getShipments().value.size} shipments"
                    )

                    if (getProcessingScans().isEmpty()) {
                        // Nothing is processing, so check less often
                        delay(20000L)
                    } else {
                        // The caller's interval can only shorten the wait: 5000 stays 5000, 60000
                        // is capped to 20000.
                        delay(min(pollInterval, POLLING_PROCESSING_INTERVAL_MS))
                    }
                } catch (e: Exception) {
                    // When the loop is cancelled, the cancellation exception lands here; skipping
                    // the log and delay lets the while check end the loop.
                    if (isActive) {
                        Log.w("ShipmentsRepository", "Error during polling: ${e.message}", e)
                        delay(20000L)
                    }
                }
            }
        }
    }

    /**
     * Stops polling for processing scans
     */
    private fun stopPollingProcessingScans() {
        pollingTreesJob?.cancel()
        pollingTreesJob = null
        Log.d("ShipmentsRepository", "Stopped polling for processing scans")
    }

    /**
     * Polls for a specific shipment until it is processed
     *
     * @param shipmentId The ID of the shipment to poll
     * @param interval The polling interval in milliseconds
     * @return Result containing the shipment's scans or an error
     */
    override suspend fun pollShipmentTillProcessed(
        shipmentId: String,
        interval: Long
    ): Result<List<ShipmentScan>> {

        // Use a mutex to ensure we don't create duplicate polling jobs
        val deferred = pollingLock.withLock {
            // If we already have an operation running for this shipment, we reuse it
            pollingJobs.getOrPut(shipmentId) {
                // Launched in pollingScope, not the caller's scope, so a cancelled caller does not
                // stop a poll other callers may share.
                pollingScope.async {
                    pollShipmentTillProcessedDeferred(interval, shipmentId)
                }
            }
        }

        // Awaiting outside the lock keeps other shipments from being blocked while this one polls.
        return deferred.await()
    }

    override suspend fun fetchAllShipmentData(
        pollScansEvery: Long?,
        updatedAfter: String?,
        updatedBefore: String?
    ): Result<List<ShipmentTree>> {
        return try {
            // Now we should have valid shipment trees
            fetchShipmentTrees(pollScansEvery, updatedAfter, updatedBefore)

            Result.success(getShipmentTrees().value)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
