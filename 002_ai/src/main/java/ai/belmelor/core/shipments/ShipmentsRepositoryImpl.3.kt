package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipmentWithSharing
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentTree
import ai.belmelor.core.shipments.models.Shipment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val dispatcher: CoroutineDispatcher,
) : ShipmentsRepository {
    companion object {
        private const val TAG = "ShipmentsRepository"
    }

    // Fetches the shipment list, publishes it, and then emits the shipment trees chunk by chunk.
    override fun fetchShipmentTreesInPages(
        updatedAfter: String?,
        updatedBefore: String?,
        chunkSize: Int
    ): Flow<Result<List<ShipmentTree>>> = flow {
        val shipmentData = fortressApiService.fetchShipments(
            updatedAfter = updatedAfter,
            updatedBefore = updatedBefore,
        ).getOrElse { error ->
            Log.w(TAG, "Fetching shipments failed: ${error.message.orEmpty()}")
            emit(Result.failure(error))
            // A failed list fetch ends the flow after one failure and leaves the published lists
            // unchanged.
            return@flow
        }.toShipmentWithSharing()

        val myShipments = shipmentData.shipments.orEmpty()
        val sharedShipments = shipmentData.shared_with_user_shipments.orEmpty()

        Log.d(TAG, "shipment count ${myShipments.size}")
        // The lists are published before any tree page is fetched, so they stay updated even if
        // later pages fail.
        _shipments.value = myShipments
        _sharedShipments.value = sharedShipments

        val allShipments = myShipments + sharedShipments

        // With no shipments, collectors still receive one empty success.
        if (allShipments.isEmpty()) {
            emit(Result.success(emptyList()))
            return@flow
        }

        // Out-of-range sizes are clamped rather than rejected: 0 becomes 1 and 1000 becomes 300,
        // so 650 shipments give pages of 300, 300 and 50.
        val normalizedPageSize = chunkSize.coerceIn(1, 300)
        val sharedIds = sharedShipments.map(Shipment::id).toSet()

        allShipments
            .chunked(normalizedPageSize)
            .forEach { shipmentsPage ->
                val result: Result<List<ShipmentTree>> = try {
                    val shipmentIds: List<String> = shipmentsPage.map(Shipment::id)
                    // A failing page is caught below and emitted as a failure, and the remaining
                    // pages are still fetched.
                    coroutineScope {
                        fetchShipmentTreesPage(
                            shipmentsPage = shipmentsPage,
                            shipmentIds = shipmentIds,
                            sharedIds = sharedIds,
                        )
                    }
                } catch (error: Exception) {
                    Log.w(TAG, "Failed to fetch shipment tree page: ${error.message}")
                    Result.failure(error)
                }
                emit(result)
            }
    }.flowOn(dispatcher)

    private val _sharedShipments = MutableStateFlow<List<Shipment>>(emptyList())
}
