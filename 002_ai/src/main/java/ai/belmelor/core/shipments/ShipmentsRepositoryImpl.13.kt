package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.api.models.toShipmentSharing
import ai.belmelor.core.common.Log
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentSharing
import ai.belmelor.core.shipments.models.ShipmentSharingLinks
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val dispatcher: CoroutineDispatcher,
) : ShipmentsRepository {

    private val _sharingLinks = MutableStateFlow(ShipmentSharingLinks())

    // Shipment Sharing
    override suspend fun fetchSharingLinksSharedWithMe(): Result<List<ShipmentSharing>> {
        return try {
            val response = fortressApiService.fetchShipmentSharedWithMeRecords()
            // mapCatching turns a conversion error into a failed Result instead of throwing.
            val links = response.mapCatching { list -> list.map { it.toShipmentSharing() } }
            // The cached links are replaced only on success, so a failed fetch keeps the previous
            // list.
            if (links.isSuccess) {
                _sharingLinks.update { it.copy(linksSharedWithMe = links.getOrThrow()) }
            }
            links
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Archive Shipment
    override suspend fun archiveShipment(shipmentId: String): Result<Shipment> {
        return archiveShipment(shipmentId, archived = true)
    }

    override suspend fun unarchiveShipment(shipmentId: String): Result<Shipment> {
        return archiveShipment(shipmentId, archived = false)
    }

    override suspend fun archiveShipments(shipmentIds: List<String>): Result<List<Shipment>> {
        val archivedShipments = mutableListOf<Shipment>()
        val failures = mutableListOf<String>()

        return try {
            // An empty list succeeds without fetching the profile or calling the API.
            if (shipmentIds.isEmpty())
                return Result.success(emptyList<Shipment>())
            // A profile fetch failure throws here, so no shipment is archived and the error
            // surfaces through the catch below.
            val profile = profileRepository.fetchUserProfile().getOrThrow()


            // Shipments are archived one at a time in order, so the plain mutable lists are never
            // written concurrently.
            withContext(dispatcher) {
                // Archive each shipment, collecting successes and failure messages
                shipmentIds.forEach { shipmentId ->
                    archiveShipment(shipmentId, archived = true)
                        .onSuccess { archivedShipments.add(it) }
                        .onFailure { failures.add("$shipmentId: ${it.message}") }
                }
            }

            // Any single failure makes the whole batch a failure. Shipments archived before it
            // stay archived but are not returned. For example, 3 ids with one failing gives
            // "Archived 2 shipments successfully, but 1 failed: id3: <message>".
            if (failures.isNotEmpty()) {
                val errorMessage =
                    if (archivedShipments.isNotEmpty()) {
                        "Archived ${archivedShipments.size} shipments successfully, but ${failures.size} failed: " +
                                failures.joinToString("; ")
                    } else {
                        "Failed to archive all shipments: " + failures.joinToString("; ")
                    }
                Result.failure(Exception(errorMessage))
            } else {
                Result.success(archivedShipments)
            }
        } catch (e: Exception) {
            Result.failure(Exception(formatApiError(e), e))
        }
    }

    // Archive ShipmentScan
    override suspend fun archiveShipmentScan(shipmentScanId: String): Result<ShipmentScan> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val response = fortressApiService.archiveShipmentScan(shipmentScanId, profile.id)
            // map does not catch, so a conversion error throws and is handled by the catch below.
            val result = response.map { it.toShipmentScan() }
            if (result.isSuccess) {
                updateShipmentScanState(result.getOrThrow())
                Log.d("ShipmentsRepository", "Successfully archived shipment scan")
            }
            result
        } catch (e: Exception) {
            Log.w("ShipmentsRepository", "Failed to archive shipment scan: $e")
            Result.failure(e)
        }
    }

    companion object {
    }
}
