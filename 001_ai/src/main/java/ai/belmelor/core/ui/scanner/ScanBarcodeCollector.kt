/*
 * Turns each barcode from a flow into three kinds of feedback: the detection overlay, an
 * instruction-log entry and a short toast. All three are posted to the UI thread, because emit
 * runs on the collecting coroutine's thread.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.scanning.barcodes.BaseBarcode

import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class ScanBarcodeCollector(private val activity: ScanActivity) :
    FlowCollector<BaseBarcode?> {
    override suspend fun emit(value: BaseBarcode?) {
        // Null values are dropped, so nothing is shown for them.
        value?.let { barcode ->
            // Show barcode detection
            activity.runOnUiThread {
                activity.view.showBarcodeDetection(barcode)

                // Also show in instruction log
                activity.scanningInstructions.addToLog("Found ${barcode.type.displayName} barcode: ${barcode.text}")

                // Show temporary toast message
                Toast.makeText(
                    activity,
                    "Found ${barcode.type.displayName}: ${barcode.text}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
