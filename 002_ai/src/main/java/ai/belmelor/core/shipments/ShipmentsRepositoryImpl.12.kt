package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.UpdateShipmentMetadataRequest
import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.toJsonObject
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Shipment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val _shipments: MutableStateFlow<List<Shipment>?>,
    override val shipments: StateFlow<List<Shipment>?>
) : ShipmentsRepository {

    companion object

    override suspend fun renameShipment(
        shipmentId: String,
        newTitle: String
    ): Result<Shipment> {
        return try {
            // getOrThrow throws when the profile fetch fails; the catch below turns that into a
            // failed Result.
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            // mapCatching turns a conversion failure into a failed Result, so the local list is
            // left untouched.
            val result = fortressApiService.renameShipment(
                shipmentId,
                profile.id,
                newTitle
            ).mapCatching { it.toShipment() }
            result
                .onSuccess { updatedShipment ->
                    // With no list loaded yet, the renamed shipment becomes the whole list
                    _shipments.update {
                        it?.map { s ->
                            if (s.id == shipmentId) updatedShipment else s
                        } ?: listOf(updatedShipment)
                    }
                }
            // The API result is returned whether or not the local list changed.
            result
        } catch (e: Exception) {
            val msg = formatApiError(e)
            Result.failure(Exception(msg, e))
        }
    }

    override suspend fun updateShipmentMetadata(
        shipmentId: String,
        metadata: Map<String, Any?>
    ): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val request = UpdateShipmentMetadataRequest(
                profile.id,
                metadata.toJsonObject()
            )
            val result = fortressApiService.patchShipment(
                shipmentId,
                request,
                "Shipment Metadata Update"
            ).mapCatching { it.toShipment() }
            result
                .onSuccess { updatedShipment ->
                    _shipments.update {
                        // With no list loaded, a successful metadata update leaves an empty list
                        // rather than a list holding the updated shipment.
                        it?.map { s ->
                            if (s.id == updatedShipment.id) updatedShipment else s
                        } ?: emptyList()
                    }
                    // Reads the list after the update, so it logs the stored metadata, or null
                    // when the shipment is absent.
                    Log.d(
                        "ShipmentsRepository",
                        "Updated shipment local metadata: ${
                            _shipments.value?.firstOrNull {
                                it.id == shipmentId
                            }?.metadata
                        }"
                    )
                }
            result
        } catch (e: Exception) {
            // Without formatApiError, the message is the cause's toString().
            Result.failure(Exception(e))
        }
    }

    private suspend fun archiveShipment(
        shipmentId: String,
        archived: Boolean
    ): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val result = fortressApiService.archiveShipment(
                shipmentId, profile.id, archived
            ).mapCatching { it.toShipment() }
            result
                .onSuccess {
                    _shipments.update {
                        // The shipment is dropped from the local list; with no list loaded the
                        // result is an empty list.
                        it?.filter { s -> s.id != shipmentId } ?: emptyList()
                    }
                }
            result
        } catch (e: Exception) {
            val msg = formatApiError(e)
            Result.failure(Exception(msg, e))
        }
    }

}
