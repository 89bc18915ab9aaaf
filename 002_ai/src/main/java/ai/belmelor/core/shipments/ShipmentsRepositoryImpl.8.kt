package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

// This part of ShipmentsRepositoryImpl implements the fetching of shipment scans,
// both for many shipments at once and for a single shipment, and of a shipment together with its scans.
// Members used here, declared in other parts:
//   internal val _shipments: MutableStateFlow<List<Shipment>?>
class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val dispatcher: CoroutineDispatcher,
    override val shipments: StateFlow<List<Shipment>>,
    private val _shipmentScans: MutableStateFlow<Map<String, List<ShipmentScan>>>,
) : ShipmentsRepository {

    companion object

    override suspend fun fetchShipmentScans(shipmentIds: List<String>): Result<Map<String, List<ShipmentScan>>> {
        return try {
            if (shipmentIds.isEmpty()) {
                return Result.success(emptyMap())
            }

            val separateMaps = withContext(dispatcher) {
                fetchSeparateMaps(shipmentIds)
            }
            // When two per-type maps hold the same shipment id, the later map's list replaces the
            // earlier one; the lists are not merged.
            val combinedScans =
                separateMaps.fold(mutableMapOf<String, List<ShipmentScanRO>>()) { acc, perTypeMap ->
                    acc.putAll(perTypeMap)
                    acc
                }

            val scansMap = combinedScans.mapValues { (_, scanRos) -> scanRos.map { toShipmentScan(it) } }
            // Entries are merged into the cached scans, so ids not in this result keep their
            // cached lists.
            _shipmentScans.update { it + scansMap }
            Log.d("ShipmentsRepository", "Successfully fetched shipment scans")
            Result.success(scansMap)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchShipmentScans(shipmentId: String): Result<List<ShipmentScan>> {
        return try {
            // getOrThrow turns a failed result into an exception, which the catch below returns as
            // a failure.
            val scanRos = fortressApiService.fetchShipmentScans(shipmentId).getOrThrow()
            val scans = scanRos.map { toShipmentScan(it) }
            _shipmentScans.value = _shipmentScans.value + mapOf(shipmentId to scans)
            Result.success(scans)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchShipmentAndScans(shipmentId: String): Result<Pair<Shipment, List<ShipmentScan>>> =
        try {
            coroutineScope {
                // Both requests run concurrently; if either throws, coroutineScope cancels the
                // other and the exception reaches the catch.
                val shipmentsDeferred = async { loadShipmentRo(shipmentId) }
                val scansDeferred = async { loadScanRos(shipmentId) }

                val shipmentsRo = shipmentsDeferred.await()
                val scansRo = scansDeferred.await()

                val shipment = toShipment(shipmentsRo)
                _shipments.update {
                    // A null list becomes a one-item list, but a loaded list without this id is
                    // left without it.
                    it?.map { s -> if (s.id == shipmentId) shipment else s } ?: listOf(shipment)
                }

                val scans: List<ShipmentScan> = scansRo.map { toShipmentScan(it) }
                // Replaces any cached scans for this shipment id.
                _shipmentScans.update { it + (shipmentId to scans) }

                Result.success(Pair(shipment, scans))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
}
