/*
 * Sets the finish button's ring to the detector-load-failed flag on the UI thread. When the flag
 * is true, it also moves the overlay's complete-wave origin onto the button.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.common.Log

import kotlinx.coroutines.flow.FlowCollector

internal class DetectorLoadFailedCollector(
    private val scanView: ScanView
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        scanView.activity.runOnUiThread {
            Log.d("ScanView", "Detector load failed: $value, showing ring on button: $value")
            scanView.btnFinishScan.setRingVisible(value)

            if (value) {
                val button = scanView.btnFinishScan
                // The button's x and y plus half its size give its centre in the parent's
                // coordinates.
                scanView.detectionOverlay.setCompleteWaveOrigin(button.x + button.width / 2f, button.y + button.height / 2f)
            }
        }
    }
}
