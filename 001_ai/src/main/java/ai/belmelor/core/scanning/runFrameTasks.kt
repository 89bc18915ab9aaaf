package ai.belmelor.core.scanning

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Executes all enabled frame tasks (barcode detection and image capture) in parallel
 */
internal suspend fun ARCoreScanner.runFrameTasks(
    performBarcodeDetection: Boolean,
    performImageCapture: Boolean,
    timestamp: Long,
    frameData: FrameData,
) = coroutineScope {
    // coroutineScope returns only after every started task finishes; a failure in one cancels the
    // other and is rethrown.
    if (performBarcodeDetection) {
        async {
            detectBarcode(timestamp, frameData)
        }
    }
    if (performImageCapture) {
        async {
            captureImage(timestamp, frameData)
        }
    }
}
