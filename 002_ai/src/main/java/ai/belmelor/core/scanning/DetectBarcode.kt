/*
 * Runs barcode detection on a frame's YUV image and raw depth, and stores any hit on the scanner.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log

internal suspend fun ARCoreScanner.detectBarcode(ts: Long, frameData: FrameData)  {
    Log.d("ARCoreScanner", "Starting barcode detection for timestamp ${ts}")
    // Throws if the frame lacks YUV or raw depth data.
    val barcode = barcodeManager.detect(
        yuvData = frameData.yuvData!!,
        rawDepthData = frameData.rawDepthData!!,
        cameraPose = frameData.cameraPose,
        intrinsics = frameData.intrinsics,
    )
    // A frame without a barcode leaves the previous lastBarcode in place.
    if (barcode != null) {
        lastBarcode = barcode
        Log.d("ARCoreScanner", "Found ${barcode.type.displayName} barcode: ${barcode.text}")
    }
    Log.d("ARCoreScanner", "Barcode detection completed for timestamp ${ts}")
}
