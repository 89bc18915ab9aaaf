/*
 * Loads shipments, their scans and scan entries from the API service, maps the transfer objects
 * into domain models, and returns outcomes as Result values. Shipment lists and per-shipment scans
 * are cached in state flows held by this repository instance, and only the owned-shipment list is
 * exposed to observers. fetchShipmentAndScans requests the shipment list and the scans
 * concurrently, replaces both shipment lists, then looks up the requested id. Scan results merge
 * into a map keyed by shipment id.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.api.models.toShipmentEntry
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ShipmentsRepositoryImpl(
    internal val fortressApiService: FortressApiService
) : ShipmentsRepository {

    // Live state — shared across all callers.
    private val _shipments = MutableStateFlow<List<Shipment>>(emptyList())
    override val shipments: StateFlow<List<Shipment>> = _shipments.asStateFlow()
    private val _sharedShipments = MutableStateFlow<List<Shipment>>(emptyList())
    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())

    override suspend fun fetchShipmentScans(shipmentId: String): Result<List<ShipmentScan>> =
        try {
            val scansDto = fortressApiService.fetchShipmentScans(shipmentId).getOrThrow()
            val scans = scansDto.map { it.toShipmentScan() }
            // Adding the pair replaces any earlier scan list for this id and keeps other ids;
            // update applies the change atomically even with concurrent writers.
            _shipmentScans.update { current -> current + mapOf(shipmentId to scans) }
            Result.success(scans)
        } catch (e: Exception) {
            Result.failure(e)
        }

    override suspend fun fetchShipmentAndScans(shipmentId: String): Result<Pair<Shipment, List<ShipmentScan>>> =
        try {
            // If either request fails, coroutineScope cancels the other and the error surfaces at
            // await, ending in the Exception branch below.
            coroutineScope {
                val shipmentsDeferred = async { fortressApiService.fetchShipments().getOrThrow() }
                val shipmentScansDeferred = async { fortressApiService.fetchShipmentScans(shipmentId).getOrThrow() }

                val shipmentsDto = shipmentsDeferred.await()
                val shipmentScansDto = shipmentScansDeferred.await()

                // A null list in the response clears the cached list to empty rather than keeping
                // the old one.
                _shipments.value = shipmentsDto.shipments?.map { it.toShipment() } ?: emptyList()
                _sharedShipments.value = shipmentsDto.shared_with_user_shipments?.map { it.toShipment() } ?: emptyList()

                // Both shipment lists are already replaced here, so a missing id still refreshes
                // them but leaves the scan cache untouched.
                val shipment = (_shipments.value + _sharedShipments.value)
                    .find { it.id == shipmentId }
                    ?: throw Exception("Shipment does not exist")
                val shipmentScans = shipmentScansDto.map { it.toShipmentScan() }
                _shipmentScans.update { current -> current + (shipmentId to shipmentScans) }

                Result.success(shipment to shipmentScans)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller is not handed a failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    override suspend fun fetchShipmentEntries(shipmentScanId: String): Result<List<ShipmentEntry>> =
        try {
            val result = fortressApiService.fetchShipmentEntries(shipmentScanId).getOrThrow()
            val entries = result.map { it.toShipmentEntry() }
            Log.d("ShipmentsRepository", "Fetched ${entries.size} shipment entries for scan id $shipmentScanId")
            Result.success(entries)
        } catch (e: Exception) {
            Log.w("ShipmentsRepository", "Failed to fetch shipment entries for scan id: $shipmentScanId")
            Result.failure(e)
        }

    companion object

}
