package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toShipmentEntry
import ai.belmelor.core.api.models.toStorageObject
import ai.belmelor.core.common.Log
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.ShipmentEntryStatus
import ai.belmelor.core.shipments.models.ShipmentEntryType
import ai.belmelor.core.shipments.models.ShipmentStorageEntry

// This file shows part of the ShipmentsRepositoryImpl class. It covers the image upload
// and the file download operations of the repository.
// Members used here but declared elsewhere in the class:
//   private fun updateShipmentEntriesState(entries: List<ShipmentEntry>)
class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val organizationRepository: OrganizationRepository,
) : ShipmentsRepository {
    override suspend fun uploadImages(
        images: List<ByteArray>,
        shipmentId: String,
        shipmentScanId: String,
        status: ShipmentEntryStatus?,
        progressCallback: ((String) -> Unit)?
    ): List<Result<ShipmentStorageEntry>> {
        // Fetch user profile and organization; failures here abort the whole batch
        val userProfile = profileRepository.fetchUserProfile().getOrThrow()
        // A failure here is thrown to the caller instead of becoming a per-image failure.
        val organization = organizationRepository.fetchOrganization().getOrThrow()
        val results = mutableListOf<Result<ShipmentStorageEntry>>()

        // File names come from the position in the list, so the first image is sent as "0.jpg"
        // while the progress text shows "1/3" for three images. Every image goes under the same
        // shipmentScanId.
        images.forEachIndexed { index, imageData ->
            val fileName = "$index.jpg"

            // This catch handles exceptions thrown by the callback or the upload call itself.
            // mapCatching already turns mapping errors into failures.
            try {
                // Update progress message (per-file)
                progressCallback?.invoke("Uploading image ${index + 1}/${images.size}...")

                // Upload image to server
                val result = fortressApiService.uploadShipmentEntry(
                    organizationId = organization.id,
                    shipmentId = shipmentId,
                    shipmentEntryId = shipmentScanId,
                    fileName = fileName,
                    fileData = imageData,
                    shipmentEntryType = ShipmentEntryType.JPG,
                    status = status,
                    profileId = userProfile.id
                ).mapCatching { storageWithEntry ->
                    ShipmentStorageEntry(
                        entry = storageWithEntry.second.toShipmentEntry(),
                        storage = storageWithEntry.first.toStorageObject()
                    )
                }

                // Only successful uploads update local entry state. Failures are kept only in the
                // returned list.
                result.onSuccess {
                    updateShipmentEntriesState(listOf(it.entry))
                }

                // Failed results are added too, for tracking
                results.add(result)
            } catch (e: Exception) {
                // Per-file error handling: continue with remaining images
                results.add(
                    Result.failure(e)
                )
                Log.w("ShipmentsRepository", "Image upload error for $fileName: ${e.message}")
                // Continue to next image instead of failing entire batch
            }
        }

        // Exactly one result is added per image, so results[i] belongs to images[i]. An empty list
        // gives an empty result, but the profile and organization are still fetched first.
        return results
    }

    override suspend fun downloadUrl(
        url: String
    ): Result<ByteArray> {
        return fortressApiService.downloadUrl(url)
    }


    override suspend fun downloadImageFile(
        storagePath: String
    ): Result<ByteArray> {
        return fortressApiService.downloadImageFile(storagePath)
    }


    override suspend fun downloadPLYFile(
        storagePath: String,
        onProgress: (suspend (Long, Long) -> Unit)?
    ): Result<ByteArray> {
        return fortressApiService.downloadPLYFile(storagePath, onProgress)
    }
}
