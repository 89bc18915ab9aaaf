/*
 * Runs barcode detection on one frame's color, depth, pose and intrinsics through the scanner's
 * barcode manager, and stores any result on the scanner as its latest barcode.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import com.belmelor.dockwareandroid.domain.scanning.FrameData

class BarcodeDetectionTask(
    private val frameTimestamp: Long,
    private val scanner: ARCoreScanner,
    private val frameData: FrameData
) {

    suspend fun detect() {
        Log.d("ARCoreScanner", "Starting barcode detection for timestamp $frameTimestamp")
        val barcode = scanner.barcodeManager.detect(
            rgb = frameData.yuvData,
            depthMetersCHW = frameData.rawDepthData,
            cameraPose = frameData.cameraPose,
            intrs = frameData.intrinsics,
        )
        // A null result leaves the previous lastBarcode in place, so the scanner keeps the most
        // recent barcode it found.
        if (barcode != null) {
            scanner.lastBarcode = barcode
            Log.d("ARCoreScanner", "Found ${barcode.type.displayName} barcode: ${barcode.text}")
        }
        Log.d("ARCoreScanner", "Barcode detection completed for timestamp $frameTimestamp")
    }
}
