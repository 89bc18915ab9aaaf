/*
 * Runs the scanner's imageCapture on a frame's YUV data and logs the start, the captured image's
 * name and the end.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log

/**
 * Captures an image from the given frame data
 */
internal suspend fun ARCoreScanner.captureImage(
    timestamp: Long,
    frameData: FrameData,
) {
    Log.d(TAG, "Starting image capture for timestamp $timestamp")
    val capturedImage = imageCapture.capture(frameData.yuvData)
    // A null result is not treated as an error; only the completion message follows.
    if (capturedImage != null) {
        Log.d(TAG, "Captured image: ${capturedImage.name}")
    }
    Log.d(TAG, "Image capture completed for timestamp $timestamp")
}
