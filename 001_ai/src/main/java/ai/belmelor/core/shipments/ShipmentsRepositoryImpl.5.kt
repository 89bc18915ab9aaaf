/*
 * Uploads shipment scan images and fetches shipment scan lists through the API service, keeping
 * the fetched scans in a state flow keyed by shipment id. Image upload first resolves the user
 * profile and organization, then sends each image in turn and returns one result per image in
 * input order. Scan fetching converts the API models and merges them into the shared state, which
 * callers observe through shipmentScans. The download methods pass straight through to the API
 * service.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipmentEntry
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.api.models.toStorageObject
import ai.belmelor.core.common.Log
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.ShipmentEntryType
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentStorageEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val organizationRepository: OrganizationRepository,
) : ShipmentsRepository {
    /**
     * Holds every scan list fetched so far, keyed by shipment id; it is written only by
     * fetchShipmentScans_gIAlu_s and starts empty.
     */
    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())
    override val shipmentScans: kotlinx.coroutines.flow.StateFlow<Map<String, List<ShipmentScan>>>
        get() = _shipmentScans

    override suspend fun uploadImages(
        images: List<ByteArray>,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?,
    ): List<Result<ShipmentStorageEntry>> {
        val responses = mutableListOf<Result<ShipmentStorageEntry>>()
        // Both lookups run before the loop and are not inside the try, so a failure here throws
        // out of the method and no image is sent.
        val userProfile = profileRepository.fetchUserProfile_gIAlu_s().getOrThrow()
        val organization = organizationRepository.fetchOrganization_gIAlu_s().getOrThrow()

        images.forEachIndexed { index, image ->
            val imageName = "$index.jpg"
            // The catch keeps one image's failure from stopping the loop; it is recorded as a
            // failed result at the same index.
            try {
                progressCallback?.invoke("Uploading image ${index + 1}/${images.size}...")

                val uploadResult =
                    fortressApiService.uploadShipmentEntry_eH_QyT8(
                        organizationId = organization.id,
                        shipmentId = shipmentId,
                        shipmentScanId = shipmentScanId,
                        fileName = imageName,
                        content = image,
                        entryType = ShipmentEntryType.JPG,
                        createdBy = userProfile.id,
                    )

                responses.add(
                    uploadResult.mapCatching {
                        ShipmentStorageEntry(
                            shipmentEntry = it.second.toShipmentEntry(),
                            storage = it.first.toStorageObject(),
                        )
                    }
                )
            } catch (e: Exception) {
                responses.add(Result.failure(e))
                Log.w("ShipmentsRepository", "Image upload error for $imageName: ${e.message}")
            }
        }
        return responses
    }

    override suspend fun downloadUrl_gIAlu_s(url: String): Result<ByteArray> {
        return fortressApiService.downloadUrl_gIAlu_s(url)
    }

    override suspend fun downloadImageFile_gIAlu_s(storagePath: String): Result<ByteArray> =
        fortressApiService.downloadImageFile_gIAlu_s(storagePath)

    override suspend fun downloadPLYFile_0E7RQCE(
        storagePath: String,
        onProgress: (suspend (downloadedBytes: Long, totalBytes: Long) -> Unit)?,
    ): Result<ByteArray> =
        fortressApiService.downloadPLYFile_0E7RQCE(storagePath = storagePath, onProgress = onProgress)

    override suspend fun fetchShipmentScans_gIAlu_s(shipmentIds: List<String>): Result<Map<String, List<ShipmentScan>>> =
        try {
            // An empty id list returns an empty map without calling the API or touching the state.
            if (shipmentIds.isEmpty()) {
                Result.success(emptyMap())
            } else {
                val shipmentScans = fortressApiService.fetchShipmentScans_gIAlu_s_2(shipmentIds).getOrThrow()

                val newShipmentScans = shipmentScans
                    .mapValues { (_, scans) ->
                        scans.map { it.toShipmentScan() }
                    }

                // Map addition replaces the lists of ids already present, so state {A:[x]} merged
                // with {A:[y], B:[z]} becomes {A:[y], B:[z]}.
                _shipmentScans.update { it + newShipmentScans }

                Log.d("ShipmentsRepository", "Successfully fetched shipment scans")
                Result.success(newShipmentScans)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    companion object
}
