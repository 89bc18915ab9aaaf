/*
 * Passes a frame's YUV image, raw depth, camera pose and intrinsics to barcodeManager.detect, and
 * keeps any result in lastBarcode.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log

/**
 * Performs barcode detection for the given frame data
 */
internal suspend fun ARCoreScanner.detectBarcode(
    timestamp: Long,
    frameData: FrameData,
) {
    Log.d(TAG, "Starting barcode detection for timestamp $timestamp")
    val detectedBarcode =
        barcodeManager.detect(
            frameData.yuvData,
            frameData.rawDepthData,
            frameData.cameraPose,
            frameData.intrinsics,
        )
    // A null result leaves lastBarcode unchanged, so it still holds the most recent earlier
    // detection.
    if (detectedBarcode != null) {
        lastBarcode = detectedBarcode
        Log.d(
            TAG,
            "Found ${detectedBarcode.type.displayName} barcode: ${detectedBarcode.text}",
        )
    }
    Log.d(TAG, "Barcode detection completed for timestamp $timestamp")
}
