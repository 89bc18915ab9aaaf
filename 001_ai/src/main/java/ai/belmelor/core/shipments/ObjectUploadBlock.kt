/*
 * Uploads one queued object's data against a shipment and scan that are already known. Barcodes
 * and scan metadata go up concurrently, then images are read from the object's scanner folder and
 * uploaded, and the local files are deleted afterwards. Each stage runs only when the item's
 * startStage is at or before it, so a later start stage skips the earlier work. Progress is
 * reported through the service's updateAllStatus, keyed by the item id.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.ShipmentScanVersionMetadata
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.Log
import ai.belmelor.core.files.JPGFiles
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.shipments.ShipmentUploadService.Stage
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Shipment and scan are read through each holder's element at the moment an id is needed, so
 * whatever value the holder has then is used.
 */
internal class ObjectUploadBlock(
    private val item: ShipmentUploadService.Queued.Object,
    private val service: ShipmentUploadServiceImpl,
    private val shipment: Ref.ObjectRef<Shipment>,
    private val scan: Ref.ObjectRef<ShipmentScan>,
) {
    /**
     * coroutineScope waits for both async children. A failure thrown by getOrThrow in either child
     * fails the whole scope, cancels the other child and skips the image stage.
     */
    suspend operator fun invoke() {
        coroutineScope {
            // Barcodes and metadata are parallelizable

            if (item.startStage <= Stage.Object.UPLOAD_BARCODES) {
                val uploadBarcodesAsync = async {
                    // Empty barcode data skips the repository call, but this child still completes
                    // normally.
                    if (item.barcodeData.isNotEmpty()) {
                        service.shipmentsRepository
                            .uploadBarcodes(
                                barcodeData = item.barcodeData,
                                shipmentId = shipment.element.id,
                                scanId = scan.element.id,
                                updateStatus = {
                                    service.updateAllStatus(
                                        itemId = item.id,
                                        stage = Stage.Object.UPLOAD_BARCODES,
                                        message = it,
                                    )
                                },
                            ).getOrThrow()
                    }
                }

                val updateMetadataAsync = async {
                    if (item.startStage <= Stage.Object.UPLOAD_METADATA) {
                        val metadata =
                            ShipmentScanVersionMetadata(
                                "android",
                                BelmelorConstants.Device.MODEL,
                                BelmelorConstants.Device.MANUFACTURER,
                                "1.1.0",
                                BelmelorConstants.App.VERSION_NAME,
                                "motion",
                                false,
                            )

                        val metadataKey = "validation_results"

                        // Holds the metadata's own entries plus the validation results under
                        // metadataKey. If metadata.toMap() already has that key, the later put
                        // replaces it.
                        val metadataMap =
                            buildMap {
                                putAll(metadata.toMap())
                                put(metadataKey, item.validationResult.toMap())
                            }

                        service.updateAllStatus(
                            itemId = item.id,
                            stage = Stage.Object.UPLOAD_METADATA,
                            message = "Updating metadata...",
                        )
                        service.shipmentsRepository.updateShipmentScan(
                            scanId = scan.element.id,
                            scanInfo = metadataMap,
                        ).getOrThrow()
                    }
                }

                // Images start only after both children finish. await rethrows a child's failure
                // here.
                uploadBarcodesAsync.await()
                updateMetadataAsync.await()
            }

            // A start stage after images returns without uploading or deleting anything.
            if (item.startStage > Stage.Object.UPLOAD_IMAGES) {
                return@coroutineScope
            }
            service.updateAllStatus(
                itemId = item.id,
                stage = Stage.Object.UPLOAD_IMAGES,
                message = "Uploading images...",
            )

            val imageFiles =
                JPGFiles.getScannerFolderFiles(
                    subfolderKey = item.scannerFolderId,
                )

            val scannerFolder =
                JPGFiles.getScannerFolder(
                    subfolderKey = item.scannerFolderId,
                )
            // The whole folder listing is filtered down to at most service.maxImageUploadCount
            // files. Every chosen file is read fully into memory as a byte array before the upload
            // begins.
            val finalImageFiles =
                JPGFiles
                    .filterToUploadImages(
                        files = imageFiles,
                        maxImages = service.maxImageUploadCount,
                    ).map {
                        it.readBytes()
                    }

            service.shipmentsRepository.uploadImages(
                images = finalImageFiles,
                shipmentId = shipment.element.id,
                scanId = scan.element.id,
                updateStatus = {
                    service.updateAllStatus(
                        itemId = item.id,
                        stage = Stage.Object.UPLOAD_IMAGES,
                        message = it,
                    )
                },
            )

            // Deletion runs only after uploadImages returns. A delete failure is logged as a
            // warning and not rethrown, so invoke still returns normally.
            try {
                scannerFolder.deleteRecursively()
                SnapshotFiles.deleteSubfolder(
                    subfolderKey = item.scannerFolderId,
                )
            } catch (e: Exception) {
                Log.w("ShipmentUploadService", "Failed to delete files: ${scannerFolder.path}")
            }
        }
    }
}
