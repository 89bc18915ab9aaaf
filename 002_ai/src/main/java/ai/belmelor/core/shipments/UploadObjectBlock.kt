/*
 * Finishes uploading one queued scanned object in stages, resuming from the item's start stage.
 * Barcodes and scan metadata are sent concurrently, and both are awaited before any image work
 * begins. The images are then read from the item's scanner folder, filtered against the upload
 * limit and uploaded as byte arrays. Finally the local image and snapshot folders are deleted.
 * Progress messages are reported through impl.updateAllStatus at each stage.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.ShipmentScanVersionMetadata
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.Log
import ai.belmelor.core.files.JPGFiles
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import okio.FileSystem
import okio.buffer

internal suspend fun CoroutineScope.uploadObjectFinalizer(
    item: ShipmentUploadService.Queued.Object,
    impl: ShipmentUploadServiceImpl,
    shipment: Shipment,
    scan: ShipmentScan,
) {
    if (item.startStage <= ShipmentUploadService.Stage.Object.UPLOAD_BARCODES) {
        val barcodes =
            async { fetchBarcodes(item, impl, shipment, scan) }

        val metadata =
            async {
                if (item.startStage <= ShipmentUploadService.Stage.Object.UPLOAD_METADATA) {
                    val metadata =
                        ShipmentScanVersionMetadata(
                            device_uuid = BelmelorConstants.Device.ID,
                            device_os = "android",
                            device_os_version = Build.VERSION.RELEASE,
                            device_manufacturer =
                                BelmelorConstants.Device.MANUFACTURER,
                            app_version = "1.1.6",
                            app_version_name = BelmelorConstants.App.VERSION_NAME,
                            app_build_code = "motion",
                            keyboard_mode = false,
                        )
                    // The metadata is copied into a mutable map so that validation_results can be
                    // sent alongside the device and app fields in one update.
                    val metadataMap = mutableMapOf<String, Any?>()
                    metadataMap.putAll(metadata.toMap())
                    metadataMap["validation_results"] =
                        item.validationResult.toMap()
                    impl.updateAllStatus(
                        item.id,
                        ShipmentUploadService.Stage.Object.UPLOAD_METADATA,
                        "Updating metadata...",
                    )
                    // getOrThrow turns a failed Result into an exception, which fails the metadata
                    // deferred.
                    impl.shipmentsRepository.updateShipmentScan(
                        shipmentScanId = scan.id,
                        metadata = metadataMap,
                    ).getOrThrow()
                }
            }

        // Awaiting both deferreds rethrows a failure from either one, so images are uploaded only
        // after both succeed.
        barcodes.await()
        metadata.await()
    }
    if (item.startStage <= ShipmentUploadService.Stage.Object.UPLOAD_IMAGES) {
        impl.updateAllStatus(
            item.id,
            ShipmentUploadService.Stage.Object.UPLOAD_IMAGES,
            "Uploading images...",
        )
        val images = JPGFiles.getScannerFolderFiles(item.scannerFolderId)
        val imagesDir = JPGFiles.getScannerFolder(item.scannerFolderId)
        // Every selected file is read fully into memory before the single upload call.
        val uploadImages =
            JPGFiles
                .filterToUploadImages(images, impl.maxImageUploadCount)
                .map {
                    FileSystem.SYSTEM
                        .source(it)
                        .buffer()
                        .use { source -> source.readByteArray() }
                }
        // The callback passes each progress message from the repository on as UPLOAD_IMAGES
        // status.
        impl.shipmentsRepository.uploadImages(
            images = uploadImages,
            shipmentId = shipment.id,
            shipmentScanId = scan.id,
            null,
        ) { message ->
            impl.updateAllStatus(
                item.id,
                ShipmentUploadService.Stage.Object.UPLOAD_IMAGES,
                message,
            )
        }

        // If deletion fails, only a warning is logged and nothing is thrown, so the stage still
        // finishes after the upload.
        try {
            FileSystem.SYSTEM.deleteRecursively(imagesDir)
            SnapshotFiles.deleteSubfolder(item.scannerFolderId)
        } catch (e: Exception) {
            Log.w("ShipmentUploadService", "Failed to delete files: $imagesDir")
        }
    }
}

/**
 * Uploads the item's barcodes to the shipment. An empty barcode list makes no request.
 */
private suspend fun fetchBarcodes(
    item: ShipmentUploadService.Queued.Object,
    impl: ShipmentUploadServiceImpl,
    shipment: Shipment,
    scan: ShipmentScan,
) {
    if (item.barcodeData.isNotEmpty()) {
        // getOrThrow rethrows a failed Result inside the barcodes deferred, and the exception
        // surfaces when it is awaited.
        impl.shipmentsRepository.uploadBarcodes(
            barcodeData = item.barcodeData,
            shipmentId = shipment.id,
            shipmentScanId = scan.id,
        ) { message ->
            impl.updateAllStatus(
                item.id,
                ShipmentUploadService.Stage.Object.UPLOAD_BARCODES,
                message,
            )
        }.getOrThrow()
    }
}
