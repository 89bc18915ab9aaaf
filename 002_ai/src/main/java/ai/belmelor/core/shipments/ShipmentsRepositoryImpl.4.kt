package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.CreateShipmentBaseRequest
import ai.belmelor.core.api.models.CreateShipmentRequest
import ai.belmelor.core.api.models.CreateShipmentWithMetadataRequest
import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.api.models.toShipmentWithSharing
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.toJsonObject
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentWithSharing
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val dispatcher: CoroutineDispatcher,
): ShipmentsRepository {
    companion object

    private val _shipments = MutableStateFlow<List<Shipment>>(emptyList())
    override val shipments: StateFlow<List<Shipment>> = _shipments
    private val _sharedShipments = MutableStateFlow<List<Shipment>>(emptyList())
    override val sharedShipments: StateFlow<List<Shipment>> = _sharedShipments

    override suspend fun fetchShipmentTrees(
        pollScansEvery: Long?,
        updatedAfter: String?,
        updatedBefore: String?,
    ): Result<ShipmentWithSharing> {
        return try {
            val response = fortressApiService.fetchShipments(
                updatedAfter = updatedAfter,
                updatedBefore = updatedBefore,
            ).getOrThrow().toShipmentWithSharing()

            // Missing lists from the response count as empty.
            val myShipments = response.shipments ?: emptyList()
            val sharedShipments = response.shared_with_user_shipments ?: emptyList()
            
            Log.d("ShipmentsRepository","shipment count ${myShipments.size}")

            // Both flows are published before tree loading, so if loading later throws they keep
            // the new lists even though the call returns a failure.
            _shipments.value = myShipments
            _sharedShipments.value = sharedShipments

            // Combine both lists for tree loading
            val allShipments = myShipments + sharedShipments
            if (allShipments.isNotEmpty()) {
                withContext(dispatcher) {
                    coroutineScope {
                        allShipments.map { it.id }.loadShipmentTrees()
                    }
                }
            }

            // Polling starts only after tree loading succeeds; any earlier exception skips it. A
            // null interval means no polling.
            pollScansEvery?.let { startPollingProcessingScans(it) }

            Result.success(response)
        } catch (e: Exception) {
            Log.w("ShipmentsRepository","Fetching shipments failed: ${e.message ?: ""}")
            Result.failure(e)
        }
    }

    override suspend fun createShipment(
        title: String,
        metadata: Map<String, Any>?
    ): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            // Null metadata sends the base request. The profile id is passed twice, to both user
            // fields.
            val payload: CreateShipmentRequest = metadata?.let { data ->
                CreateShipmentWithMetadataRequest(title, profile.id, profile.id, data.toJsonObject())
            } ?: CreateShipmentBaseRequest(title, profile.id, profile.id)

            val shipmentDto = fortressApiService.createShipment(payload).getOrThrow()
            val shipment = shipmentDto.toShipment()

            // update retries its lambda on concurrent writes, so this replace-or-append runs on
            // the latest list without losing other changes.
            _shipments.update { shipments ->
                val current = shipments ?: emptyList()
                // A shipment whose id is already present replaces that entry in place, so repeated
                // creates never duplicate an id.
                if (current.any { it.id == shipment.id }) {
                    current.map { if (it.id == shipment.id) shipment else it }
                } else {
                    current + shipment
                }
            }
            
            Result.success(shipment)
        } catch (e: Exception) {
            // The original exception stays attached as the cause beneath the formatted message.
            Result.failure(Exception(formatApiError(e), e))
        }
    }

}
