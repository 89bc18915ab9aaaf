/*
 * Caches shipment data in MutableStateFlow fields and fills the sharing-link state from
 * FortressApiService calls. Each fetch maps the returned records to ShipmentSharing and, on
 * success, replaces one half of _sharingLinks. Sharing a shipment first loads the user profile,
 * then appends the created link to the by-me half. Any exception is returned as a failed Result
 * rather than thrown.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipmentSharing
import ai.belmelor.core.common.Log
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentSharing
import ai.belmelor.core.shipments.models.ShipmentSharingLinks
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ShipmentsRepositoryImpl(
    internal val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
) : ShipmentsRepository {

    private val _shipments = MutableStateFlow<List<Shipment>>(emptyList())
    private val _sharedShipments = MutableStateFlow<List<Shipment>>(emptyList())
    /**
     * Holds both link lists in one value so each fetch can replace only its own half through copy
     * and leave the other half untouched.
     */
    private val _sharingLinks = MutableStateFlow(
        ShipmentSharingLinks(sharedWithMe = emptyList(), sharedByMe = emptyList())
    )
    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())
    private val _shipmentEntries = MutableStateFlow<Map<String, List<ShipmentEntry>>>(emptyMap())

    override suspend fun fetchSharingLinksSharedWithMe(): Result<List<ShipmentSharing>> {
        return try {
            // mapCatching turns an exception thrown while converting any record into a failed
            // Result, so the state is updated only when every record converts.
            fortressApiService.fetchShipmentSharedWithMeRecords()
                .mapCatching { records -> records.map { it.toShipmentSharing() } }
                .onSuccess { links -> _sharingLinks.update { it.copy(sharedWithMe = links) } }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchSharingLinksCreatedByMe(): Result<List<ShipmentSharing>> {
        return try {
            fortressApiService.fetchShipmentSharedRecords()
                .mapCatching { records -> records.map { it.toShipmentSharing() } }
                .onSuccess { links -> _sharingLinks.update { it.copy(sharedByMe = links) } }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun shareShipment(
        shipmentId: String,
        recipientEmail: String,
        expiration: String?,
    ): Result<ShipmentSharing> {
        return try {
            // getOrThrow throws when the profile fetch fails, and the catch below returns that as
            // Result.failure without calling the API.
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            fortressApiService.createShipmentSharingRecord(
                userId = profile.id,
                shipmentId = shipmentId,
                recipientEmail = recipientEmail,
                expiration = expiration,
            ).map { it.toShipmentSharing() }.onSuccess { newLink ->
                _sharingLinks.update { links -> links.copy(sharedByMe = links.sharedByMe + newLink) }
            }
        } catch (e: Exception) {
            Log.d("ShipmentsRepository", "Failed to create shipment sharing record.")
            Result.failure(e)
        }
    }

    /**
     * Resets the shipment lists and both maps to empty after stopping scan polling, while
     * _sharingLinks keeps its current value.
     */
    override fun clearShipments() {
        stopPollingProcessingScans()
        _shipments.value = emptyList()
        _sharedShipments.value = emptyList()
        _shipmentScans.value = emptyMap()
        _shipmentEntries.value = emptyMap()
    }

    companion object
}
