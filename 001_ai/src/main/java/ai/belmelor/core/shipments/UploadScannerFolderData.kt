/*
 * Uploads one scanner folder's data for a shipment scan. Barcode processing and the scan metadata
 * update run concurrently in the caller's scope, and both must succeed before the folder's JPG
 * images are filtered, read, deleted from disk and uploaded. Each stage publishes its result to
 * the shared session flow, tagged with the kind of change.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.ShipmentScanVersionMetadata
import ai.belmelor.core.common.Log
import ai.belmelor.core.files.JPGFiles
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.ShipmentUploadService.UploadScannerResult
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan

import android.os.Build

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal suspend fun CoroutineScope.uploadScannerFolderData(
    service: ShipmentUploadServiceImpl,
    scannerFolderId: String,
    shipment: Shipment,
    scan: ShipmentScan,
    progressCallback: (String) -> Unit,
    session: MutableStateFlow<UploadScannerResult>,
    barcodeData: List<BaseBarcode>,
    validationResult: SnapshotValidation
) {
    // Started first so that it overlaps with the metadata update; its result may be null.
    val barcodeProcessing = async {
        processBarcodes(
            barcodeData,
            service,
            shipment,
            scan,
            progressCallback,
            session
        )
    }

    val scanUpdate = async {
        val metadata = ShipmentScanVersionMetadata(
            "android",
            Build.MODEL,
            Build.MANUFACTURER,
            "0.1.0",
            "1.1.0",
            "motion",
            false
        ).toMap().toMutableMap()
        metadata["validation_results"] = validationResult.toMap()
        // The session gets the updated scan as soon as this call succeeds, without waiting for
        // barcode processing.
        service.shipmentsRepository.updateShipmentScan(scan.id, metadata).onSuccess { ro ->
            session.update {
                it.copy(
                    scan = ro,
                    change = UploadScannerResult.Change.UPDATE_SCAN
                )
            }
        }
    }

    // Barcode processing may yield no result; only a failed result aborts the upload
    barcodeProcessing.await()?.getOrThrow()
    // A failed update is rethrown here, so no images are read or deleted after it.
    val scanRo = scanUpdate.await().getOrThrow()
    Log.d(
        "ShipmentUploadService",
        "Updated shipment scan metadata: $scanRo"
    )

    val images = JPGFiles.getScannerFolderFiles(scannerFolderId)
    val imageDirectory: File = JPGFiles.getScannerFolder(scannerFolderId)
    val filtered = JPGFiles.filterToUploadImages(images, service.maxImageUploadCount)
    // The bytes are read before the folder is deleted, so the upload below no longer needs the
    // files.
    val bytes = filtered.map { it.readBytes() }

    try {
        imageDirectory.deleteRecursively()
    } catch (e: Exception) {
        Log.w(
            "ShipmentUploadService",
            "Failed to delete images directory: ${imageDirectory.path}"
        )
    }

    val imageEntryList = service.shipmentsRepository.uploadImages(
        bytes,
        shipment.id,
        scan.id,
        progressCallback
    )

    // A failed upload becomes a null entry, which keeps the list the same length as the
    // repository's result.
    session.update {
        it.copy(
            imageEntries = imageEntryList.map { result ->
                result.getOrNull()
            },
            change = UploadScannerResult.Change.CREATE_IMAGE_ENTRIES
        )
    }
}
