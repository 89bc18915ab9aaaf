/*
 * Holds the inputs for one scanner data upload of a shipment scan and, when execute is called,
 * passes every one of them unchanged to uploadScannerDataInner.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Helper class to encapsulate scanner data upload state and steps
 */
internal class ScannerDataUploadStep(
    private val scannerFolderId: String,
    private val service: ShipmentUploadServiceImpl,
    private val shipment: Shipment,
    private val scan: ShipmentScan,
    private val progressCallback: (String) -> Unit,
    private val session: MutableStateFlow<ShipmentUploadService.UploadScannerResult>,
    private val barcodeData: List<BaseBarcode>,
    private val validationResult: SnapshotValidation,
) {
    suspend fun execute() {
        // coroutineScope makes execute return only after every coroutine started inside it has
        // finished, and a failure in any of them cancels the others and is rethrown to the caller.
        coroutineScope {
            uploadScannerDataInner(scannerFolderId, service, shipment, scan, progressCallback, session, barcodeData, validationResult)
        }
    }
}
