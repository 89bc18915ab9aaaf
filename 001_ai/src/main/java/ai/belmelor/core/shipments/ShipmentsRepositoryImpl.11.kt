/*
 * Archives and unarchives shipments, and archives single shipment scans, through the Fortress API
 * for the current user's profile. Bulk archiving handles ids one after another, gathers successes
 * and per-id errors, and refreshes shipment trees once at least one succeeded. Scan archiving
 * writes the returned scan back into an in-memory map of scans keyed by shipment id.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.common.Log
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ShipmentsRepositoryImpl(
    private val profileRepository: ProfileRepository,
    private val fortressApiService: FortressApiService,
    private val dispatcher: CoroutineDispatcher
) : ShipmentsRepository {

    /**
     * Cached scans keyed by shipment id, changed only through update so concurrent writers do not
     * overwrite each other.
     */
    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())

    override suspend fun archiveShipment(shipmentId: String): Result<Shipment> =
        archiveShipment(shipmentId, archived = true)

    override suspend fun unarchiveShipment(shipmentId: String): Result<Shipment> =
        archiveShipment(shipmentId, archived = false)

    override suspend fun archiveShipments(shipmentIds: List<String>): Result<List<Shipment>> = try {
        // An empty list succeeds at once, with no profile or API call.
        if (shipmentIds.isEmpty()) {
            Result.success(emptyList())
        } else {
            val results = mutableListOf<Shipment>()
            val errors = mutableListOf<String>()

            // A profile failure throws here and lands in the outer catch before any shipment is
            // archived.
            val userProfile = profileRepository.fetchUserProfile().getOrThrow()

            withContext(dispatcher) {
                // Ids are archived one at a time; a failure does not stop the rest, it only adds
                // "id: message" to errors.
                shipmentIds.forEach { shipmentId ->
                    archiveShipment(shipmentId, archived = true)
                        .onSuccess { results.add(it) }
                        .onFailure { errors.add("$shipmentId: ${it.message}") }
                }
            }

            // Refresh the shipment trees once anything was archived
            if (results.isNotEmpty()) {
                fetchShipmentTrees(20000L)
            }

            if (errors.isNotEmpty()) {
                // With 3 ids of which 2 succeed, the message reads "Archived 2 shipments
                // successfully, but 1 failed: ...", and the result is a failure although those
                // archives already happened.
                val errorMsg = if (results.isNotEmpty()) {
                    "Archived ${results.size} shipments successfully, but ${errors.size} failed: ${
                        errors.joinToString(
                            "; "
                        )
                    }"
                } else {
                    "Failed to archive all shipments: ${errors.joinToString("; ")}"
                }
                Result.failure(Exception(errorMsg))
            } else {
                Result.success(results)
            }
        }
    } catch (e: Exception) {
        // The original exception is kept as the cause.
        Result.failure(Exception(formatApiError(e), e))
    }

    override suspend fun archiveShipmentScan(shipmentScanId: String): Result<ShipmentScan> {
        return try {
            val userProfile = profileRepository.fetchUserProfile().getOrThrow()
            val userId = userProfile.id
            val result = fortressApiService.archiveShipmentScan(
                shipmentScanId,
                userId
            ).map { it.toShipmentScan() }

            result.onSuccess { updatedScan ->
                Log.d(TAG, "Successfully archived shipment scan")
                _shipmentScans.update { currentScans ->
                    val updatedMap = currentScans.toMutableMap()
                    // Replaces the scan with the same id, so [a, b] becomes [a, b'] when b is
                    // archived; a shipment with no entry gets an empty list.
                    updatedMap[updatedScan.shipment_id] =
                        updatedMap[updatedScan.shipment_id]?.map { scan ->
                            if (scan.id == updatedScan.id) updatedScan else scan
                        } ?: emptyList()
                    updatedMap
                }
            }

            result
        } catch (e: Exception) {
            // Any failure is logged and returned as is, leaving the cache unchanged.
            Log.w(TAG, "Failed to archive shipment scan: $e")
            Result.failure(e)
        }
    }

    companion object {
        private const val TAG = "ShipmentsRepository"
    }
}
