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
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository
) : ShipmentsRepository {
    companion object

    /**
     * Null means the shipments have not been loaded, which is different from an empty list.
     */
    private val _shipments = MutableStateFlow<List<Shipment>?>(null)
    private val _sharedShipments = MutableStateFlow<List<Shipment>>(emptyList())
    private val _sharingLinks = MutableStateFlow(ShipmentSharingLinks())
    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())
    private val _shipmentEntries = MutableStateFlow<Map<String, List<ShipmentEntry>>>(emptyMap())

    override suspend fun fetchSharingLinksCreatedByMe(): Result<List<ShipmentSharing>> {
        return try {
            val sharingRecordsResponse = fortressApiService.fetchShipmentSharedRecords()
            // A mapping error becomes a failure, and the cached links are replaced only on
            // success.
            sharingRecordsResponse.mapCatching { sharingRecords ->
                sharingRecords.map { it.toShipmentSharing() }
            }.onSuccess { sharingLinks ->
                _sharingLinks.update {
                    it.copy(sharedByMe = sharingLinks)
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun shareShipment(
        shipmentId: String,
        recipientEmail: String,
        expiration: String?
    ) = try {
        // getOrThrow turns a failed profile fetch into an exception, which the catch below returns
        // as a failure.
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        fortressApiService.createShipmentSharingRecord(
            profile.id, shipmentId, recipientEmail, expiration
        ).mapCatching { it.toShipmentSharing() }
            .onSuccess {  newLink ->
                _sharingLinks.update { links ->
                    links.copy(
                       sharedByMe = links.sharedByMe + newLink
                    )
                }
            }
    } catch (e: Exception) {
        Log.d("ShipmentsRepository", "Failed to create shipment sharing record.")
        Result.failure(e)
    }


    override fun clearShipments() {
        stopPollingProcessingScans()
        _shipments.value = null
        _sharedShipments.value = emptyList()
        _shipmentScans.value = emptyMap()
        _shipmentEntries.value = emptyMap()
    }

    /**
     * Replaces the cached scan with the same id in the scans of its shipment,
     * or stores the scan as the only one if the shipment has no cached scans.
     */
    private fun updateShipmentScanState(updatedScan: ShipmentScan) {
        // update may run the lambda more than once, so it builds a new map instead of changing the
        // current one.
        _shipmentScans.update { scans ->
            val mutableMap = scans.toMutableMap()
            // If the shipment already has cached scans but none with this id, its list stays as it
            // was and the scan is not added.
            mutableMap[updatedScan.shipment_id] =
                mutableMap[updatedScan.shipment_id]?.map { currentScan ->
                    if (currentScan.id == updatedScan.id) updatedScan else currentScan
                } ?: listOf(updatedScan)
            mutableMap
        }
    }

    /**
     * Merges the given entries into the cached entries of their shipment
     * (taken from the first entry), keeping one entry per id and sorting
     * them in descending order.
     */
    private fun updateShipmentEntriesState(entries: List<ShipmentEntry>) {
        // An empty list or a first entry with no shipment_id leaves the cache unchanged. All
        // entries are filed under the first entry's shipment.
        val firstEntry = entries.firstOrNull() ?: return
        val shipmentId = firstEntry.shipment_id ?: return

        _shipmentEntries.update { oldEntries ->
            val mutableOldEntries = oldEntries.toMutableMap().apply {
                // distinctBy keeps the first of each id, so the new entries replace cached ones
                // with the same id. For example, new [2] plus cached [1, 2] keeps the new 2 and
                // the cached 1, with the newest date first.
                this[shipmentId] = (entries + this[shipmentId].orEmpty()).distinctBy { it.id }
                    .sortedByDescending { it.date }
            }
            mutableOldEntries

        }
    }
}
