/*
 * Keeps an in-memory list of shipments and changes single shipments through the remote API for the
 * current user. Each change loads the user profile to get the owner id, calls the API and converts
 * the response into a Shipment. On success it replaces the matching entry in the shared state flow
 * that observers read. Failures, including a failed profile lookup, come back as Result.failure
 * rather than being thrown.
 */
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
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
): ShipmentsRepository {

    companion object {
        const val TAG = "ShipmentsRepository"
    }

    /**
     * Starts empty, and the updates below only rewrite entries already in this list and never add
     * one. A shipment that is not listed stays absent even after a successful call.
     */
    private val _shipments = MutableStateFlow(listOf<Shipment>())
    override val shipments: StateFlow<List<Shipment>> = _shipments.asStateFlow()

    override suspend fun renameShipment(shipmentId: String, newTitle: String): Result<Shipment> {
        return try {
            // getOrThrow turns a failed profile lookup into an exception, which the catch below
            // wraps into a failed Result.
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            // mapCatching turns a response that cannot be converted into a Shipment into a failure
            // too, so the local list is left untouched.
            val result = fortressApiService.renameShipment(
                shipmentId = shipmentId,
                ownerId = profile.id,
                newName = newTitle
            ).mapCatching { it.toShipment() }

            result.onSuccess {
                _shipments.update { s ->
                    s.map { 
                        // Matches on the requested id and only swaps in the new title, keeping the
                        // other local fields instead of the server's returned copy.
                        if (shipmentId == it.id) {
                            it.copy(title = newTitle)
                        } else {
                            it
                        }
                    }
                }
            }
            result
        } catch (e: Exception) {
            // The formatted API error becomes the message, and the original exception is kept as
            // the cause.
            Result.failure(Exception(formatApiError(e), e))
        }
    }

    override suspend fun updateShipmentMetadata(
        shipmentId: String,
        metadata: Map<String, Any?>
    ): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()

            val request = UpdateShipmentMetadataRequest(
                ownerId = profile.id,
                metadata = metadata.toJsonObject(),
            )

            val result = fortressApiService.patchShipment(
                shipmentId = shipmentId,
                request = request,
                reason = "Shipment Metadata Update"
            ).mapCatching { it.toShipment() }

            // Here the whole returned shipment replaces the local one, matched by the id the
            // server returned.
            result.onSuccess { newShipment ->
                _shipments.update { shipments ->
                    shipments.map {
                        if (it.id == newShipment.id) {
                            newShipment
                        } else {
                            it
                        }
                    }
                }

                val shipment = _shipments.value.firstOrNull { it.id == shipmentId }
                Log.d(TAG, "Updated shipment local metadata: ${shipment?.metadata}")
            }

            result
        } catch (e: Exception) {
            // Unlike the other methods, this skips formatApiError, so the message is the wrapped
            // exception's toString.
            Result.failure(Exception(e))
        }
    }

    private suspend fun archiveShipment(
        shipmentId: String,
        archived: Boolean,
    ): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()

            val result = fortressApiService.archiveShipment(
                shipmentId = shipmentId,
                ownerId = profile.id,
                archived = archived
            ).mapCatching { it.toShipment() }

            // Stores the server's returned shipment, so the local archived state follows the
            // server response.
            result.onSuccess { newShipment ->
                _shipments.update { shipments ->
                    shipments.map {
                        if (it.id == newShipment.id) {
                            newShipment
                        } else {
                            it
                        }
                    }
                }
            }

            result
        } catch (e: Exception) {
            Result.failure(Exception(formatApiError(e), e))
        }
    }

}
