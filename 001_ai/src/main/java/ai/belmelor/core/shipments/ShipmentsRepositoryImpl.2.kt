/*
 * Keeps the user's own and shared shipments in state flows filled from FortressApiService, and
 * coordinates scan polling per shipment. fetchShipmentTrees fetches both lists, publishes them,
 * loads trees for every id on the dispatcher and may start polling. fetchAllShipmentData wraps it
 * and returns the current shipmentTrees value. All lateinit fields must be assigned before any
 * call, or Kotlin throws UninitializedPropertyAccessException.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipmentWithSharing
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentTree
import ai.belmelor.core.shipments.models.ShipmentWithSharing
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ShipmentsRepositoryImpl : ShipmentsRepository {

    /**
     * _shipments holds the user's own shipments and _sharedShipments those shared with the user;
     * each successful fetch replaces both lists whole.
     */
    private lateinit var _shipments: MutableStateFlow<List<Shipment>>
    private lateinit var _sharedShipments: MutableStateFlow<List<Shipment>>
    private lateinit var sharedShipments: StateFlow<List<Shipment>>

    private lateinit var fortressApiService: FortressApiService
    /**
     * Maps a shipment id to its polling job; it is read and written only while pollingLock is
     * held.
     */
    private lateinit var pollingJobs: MutableMap<String, Deferred<Result<List<ShipmentScan>>>>
    private lateinit var dispatcher: CoroutineDispatcher
    private lateinit var pollingLock: Mutex
    private lateinit var pollingScope: CoroutineScope

    companion object {
        private const val LOG_TAG: String = "ShipmentsRepository"
    }

    override suspend fun pollShipmentTillProcessed(
        shipmentId: String,
        interval: Long
    ): Result<List<ShipmentScan>> {
        // Callers polling the same shipment share one running job
        val deferred = pollingLock.withLock {
            // Because getOrPut runs under the mutex, two simultaneous calls for the same id get
            // the same Deferred, and only the first starts an async.
            pollingJobs.getOrPut(shipmentId) {
                // The job is a child of pollingScope, not of the caller, so a waiting caller being
                // cancelled does not cancel the shared job.
                pollingScope.async {
                    pollShipmentScans(interval, shipmentId)
                }
            }
        }
        return deferred.await()
    }

    override suspend fun fetchAllShipmentData(
        pollScansEvery: Long?, updatedAfter: String?, updatedBefore: String?
    ): Result<List<ShipmentTree>> {
        return try {
            fetchShipmentTrees(
                pollScansEvery = pollScansEvery, updatedAfter = updatedAfter,
                updatedBefore = updatedBefore
            ).getOrThrow()
            // The fetch result only serves to rethrow a failure; the returned trees are read from
            // shipmentTrees after loading.
            Result.success(shipmentTrees.value)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchShipmentTrees(
        pollScansEvery: Long?, updatedAfter: String?, updatedBefore: String?
    ): Result<ShipmentWithSharing> {
        return try {
            val shipmentsResponse = fortressApiService.fetchShipments(
                updatedAfter, updatedBefore
            )

            // getOrThrow turns an API failure into an exception, which the catch below returns as
            // Result.failure.
            val shipmentsData = shipmentsResponse.getOrThrow().toShipmentWithSharing()

            // Null lists become empty, so the count and the concatenation below still work.
            val shipments = shipmentsData.shipments ?: listOf()
            val sharedShipments = shipmentsData.shared_with_user_shipments ?: listOf()

            Log.d(LOG_TAG, "shipment count ${shipments.size}")

            _shipments.value = shipments
            _sharedShipments.value = sharedShipments

            val allShipments = (shipments + sharedShipments)

            if (allShipments.isNotEmpty()) {
                val shipmentIds = allShipments.map { it.id }
                withContext(dispatcher) {
                    // coroutineScope waits for any children started in loadShipmentTreesFor and
                    // rethrows their failure here.
                    coroutineScope { loadShipmentTreesFor(shipmentIds) }
                }
            }

            // Polling starts only when an interval is given, and only after the trees have loaded.
            pollScansEvery?.also { startPollingProcessingScans(it) }

            Result.success(shipmentsData)
        } catch (e: Exception) {
            // A message-less exception logs an empty reason.
            Log.w(LOG_TAG, "Fetching shipments failed: ${e.message ?: ""}")
            Result.failure(e)
        }
    }
}
