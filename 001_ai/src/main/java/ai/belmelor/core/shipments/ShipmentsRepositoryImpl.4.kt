/*
 * Sends scan results to the backend through FortressApiService. Snapshot zip data is queued for
 * cloud processing, and strong barcodes are grouped by text and written to a shipment. Both
 * methods catch exceptions and return them as Result.failure, reporting progress text through the
 * optional callback as they go. uploadBarcodes fetches the user profile first, because its id is
 * sent with the barcodes.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.BarcodeItemRO
import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.common.Log
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.Shipment

class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository
) : ShipmentsRepository {

    companion object {
        private const val TAG = "ShipmentsRepository"
    }

    override suspend fun processCloudDimensions(
        snapshotZipData: ByteArray,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?,
        validation: SnapshotValidation
    ): Result<Boolean> {
        return try {
            progressCallback?.invoke("Processing snapshot frames for cloud analysis...")

            // Handle warned/failed scans with validation metadata
            if (validation.hasFailed || validation.hasWarnings) {
                val status = if (validation.hasFailed) "failed" else "warned"
                progressCallback?.invoke("Uploading $status scan with validation metadata...")

                // On the failed or warned path the upload result is not thrown. A rejected upload
                // returns success(false), not failure, so callers must check the boolean as well
                // as the Result.
                val result = fortressApiService.queueProcessingJob(shipmentId, shipmentScanId, snapshotZipData)

                // Log validation issues for debugging
                validation.issues.forEach { issue ->
                    Log.d(TAG, "Validation issue: ${issue.type} - ${issue.message}")
                }

                if (result.isSuccess) {
                    progressCallback?.invoke("Uploaded $status scan for review")
                } else {
                    progressCallback?.invoke("Upload failed for $status scan")
                }

                return Result.success(result.isSuccess)
            }

            progressCallback?.invoke("Uploading snapshot frames to cloud processing...")

            // On the normal path, getOrThrow rethrows a failed upload, so control moves to the
            // catch block and the method returns Result.failure.
            val result = fortressApiService.queueProcessingJob(shipmentId, shipmentScanId, snapshotZipData).getOrThrow()

            Log.d(TAG, "Received cloud dimensions: $result")
            progressCallback?.invoke("Received computed dimensions from cloud processing")

            Result.success(true)

        } catch (e: Exception) {
            // Catches any exception raised on either path, including one thrown directly by
            // queueProcessingJob.
            progressCallback?.invoke("Cloud processing failed, using local dimensions")
            Log.w(TAG, "Snapshot processing failed: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun uploadBarcodes(
        barcodeData: List<BaseBarcode>,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?
    ): Result<Shipment> {
        return try {
            // If the profile fetch fails, getOrThrow jumps to the catch block before any filtering
            // or upload happens.
            val userProfile = profileRepository.fetchUserProfile().getOrThrow()

            // Filter for strong barcodes
            val strongBarcodes = barcodeData.filter { it.isStrong }

            // An empty input, or one with no strong barcodes, returns failure without calling the
            // backend or the progress callback.
            if (strongBarcodes.isEmpty()) {
                Log.d(TAG, "No confirmed barcodes to upload")
                return Result.failure(Exception("No confirmed barcodes to upload"))
            }

            progressCallback?.invoke("Updating barcode data... (${strongBarcodes.size} barcodes)")

            // Map barcode data in backend API format
            val barcodesDto = mutableMapOf<String, List<BarcodeItemRO>>()

            // Groups barcodes by text. For example, two strong reads of "A" and one of "B" give
            // two keys: "A" with two BarcodeItemRO entries and "B" with one.
            strongBarcodes.forEach { barcode ->
                // Add to barcodes map for updateBarcodes API
                val existingItems = barcodesDto[barcode.text] ?: emptyList()
                barcodesDto[barcode.text] = existingItems + BarcodeItemRO(barcode, shipmentScanId)

                Log.d(TAG, "Preparing barcode: ${barcode.text} (${barcode.type.displayName}, confidence: ${barcode.maxConfidence}, count: ${barcode.recognitionCount})")
            }

            // Upload to backend
            val updatedShipment = fortressApiService.updateShipmentBarcodes(
                shipmentId = shipmentId,
                userId = userProfile.id,
                barcodes = barcodesDto
            ).getOrThrow().toShipment()

            Log.d(TAG, "Successfully uploaded ${strongBarcodes.size} barcodes")
            progressCallback?.invoke("Barcode data updated successfully")

            // The Shipment returned is the backend's response converted by toShipment.
            Result.success(updatedShipment)

        } catch (e: Exception) {
            Log.w(TAG, "Barcode upload error: ${e.message}")
            progressCallback?.invoke("Warning: Barcode upload failed")
            Result.failure(e)
        }
    }
}
