package ai.belmelor.core.ui.scanner

import ai.belmelor.core.scanning.ARCoreScanner

/**
 * Finish the scan flow:
 *   1. Manual dimensions — only when the app wired an editor; suspends until the
 *      dialog resumes.
 *   2. Shipment naming — only when `shouldRenameShipment()` is true, offering the scanned
 *      barcodes as candidate names; otherwise the activity is finished.
 */
suspend fun ScanActivity.runScanCompletion(scannerData: ARCoreScanner.ScanResult) {

    // The dimensions dialog suspends here, so it always finishes before naming or finishing
    // starts.
    if (ScanActivity.deps.onManualDimensions != null) {
        showManualDimensionsDialog()
    }

    if (ScanActivity.deps.shouldRenameShipment()) {
        // Barcodes from the scan become the candidate shipment names.
        val options = ScanActivity.NamingOption.shipmentNamingOptions(scannerData.barcodes)
        showShipmentCreationDialog(options)
    } else {
        finishScanActivity()
    }
}
