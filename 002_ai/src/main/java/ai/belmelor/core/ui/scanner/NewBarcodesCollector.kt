/*
 * Forwards each non-null barcode from a flow to the scan view on the UI thread, and logs every
 * value received, nulls included.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.barcodes.BaseBarcode

import kotlinx.coroutines.flow.FlowCollector

internal class NewBarcodesCollector(
    private val scanView: ScanView
) : FlowCollector<BaseBarcode?> {

    override suspend fun emit(value: BaseBarcode?) {
        Log.d("ScanView", "Received barcode from flow: ${value}")
        // Null values from the flow are skipped.
        value?.let { barcode ->
            scanView.activity.runOnUiThread {
                Log.d("ScanView", "Showing barcode: ${barcode.text}")
                scanView.showBarcodeDetection(barcode)
            }
        }
    }
}
