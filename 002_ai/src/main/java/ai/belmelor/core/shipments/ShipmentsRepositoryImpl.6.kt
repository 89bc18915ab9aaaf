package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.BarcodeItemRO
import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.common.Log
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentEntryStatus
import ai.belmelor.core.shipments.models.ShipmentStorageEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository
) : ShipmentsRepository {

    /**
     * Null means no shipment list has been loaded yet, which is distinct from an empty list.
     */
    private val _shipments = MutableStateFlow<List<Shipment>?>(null)
    override val shipments: StateFlow<List<Shipment>?> = _shipments

    companion object {
        private const val TAG = "ShipmentsRepository"
    }

    override suspend fun uploadBarcodes(
        barcodeData: List<BaseBarcode>,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?
    ): Result<Shipment> {
        try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()

            // Filter to only confirmed barcodes
            val confirmedBarcodes = barcodeData.filter { it.isStrong() }

            // Nothing is sent when no barcode passes isStrong(), and the progress callback is
            // never invoked on this path.
            if (confirmedBarcodes.isEmpty()) {
                Log.d(TAG, "No confirmed barcodes to upload")
                return Result.failure(Exception("No confirmed barcodes to upload"))
            }

            progressCallback?.invoke("Updating barcode data... (${confirmedBarcodes.size} barcodes)")

            // Group barcodes by their text value
            val barcodesDto = mutableMapOf<String, List<BarcodeItemRO>>()

            // Barcodes with the same text share one map key, and their items are appended in scan
            // order.
            for (barcode in confirmedBarcodes) {
                val existingList = barcodesDto[barcode.text] ?: emptyList()
                val newList = existingList + BarcodeItemRO(
                    barcode = barcode,
                    packageId = shipmentScanId
                )
                barcodesDto[barcode.text] = newList

                Log.d(
                    TAG,
                    "Preparing barcode: ${barcode.text} (${barcode.type.displayName}, confidence: ${barcode.maxConfidence}, count: ${barcode.recognitionCount})"
                )
            }

            // Upload the grouped barcodes for the shipment
            val response =
                fortressApiService.updateShipmentBarcodes(shipmentId, profile.id, barcodesDto)
            val updatedShipmentDto = response.getOrThrow()
            // If no list is loaded yet, the state becomes this shipment alone; if a list exists
            // without this id, it is left unchanged.
            val updatedShipment = updatedShipmentDto.toShipment()

            // Update our StateFlow with the response
            _shipments.update { prev ->
                prev?.map { if (shipmentId == it.id) updatedShipment else it }
                    ?: listOf(updatedShipment)
            }

            Log.d(TAG, "Successfully uploaded ${confirmedBarcodes.size} barcodes")
            progressCallback?.invoke("Barcode data updated successfully")

            return Result.success(updatedShipment)

        } catch (e: Exception) {
            // Any failure, including profile fetch or the API call, comes back as a Result rather
            // than being thrown.
            Log.w(TAG, "Barcode upload error: ${e.message}")
            progressCallback?.invoke("Warning: Barcode upload failed")
            return Result.failure(e)
        }
    }


    override suspend fun uploadUserImage(
        image: ByteArray,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?
    ): Result<ShipmentStorageEntry> {
        // A single image goes through the batch path, and only its own result is read.
        val firstResult = uploadImages(
            images = listOf(image),
            shipmentId = shipmentId,
            shipmentScanId = shipmentScanId,
            status = ShipmentEntryStatus.MANUAL_UPLOAD,
            progressCallback = progressCallback
        ).firstOrNull()

        if (firstResult != null) {
            if (firstResult.isSuccess) {
                val storageEntry = firstResult.getOrThrow()
                // Shipment state changes only on success; a failed result is passed back
                // unchanged.
                updateShipmentEntriesState(listOf(storageEntry.entry))
            }
            return firstResult
        } else {
            return Result.failure(Exception("Failed to fetch image response."))
        }
    }

}
