/*
 * Passes a frame's YUV image to the scanner's image capture and logs the saved file's name
 * whenever a file comes back.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log

import java.io.File

internal suspend fun ARCoreScanner.captureImage(ts: Long, frameData: FrameData) {
    Log.d("ARCoreScanner", "Starting image capture for timestamp ${ts}")
    // Throws if the frame has no YUV data; a null result is simply not logged.
    val file: File? = imageCapture.capture(frameData.yuvData!!)
    if (file != null) {
        Log.d("ARCoreScanner", "Captured image: ${file.name}")
    }
    Log.d("ARCoreScanner", "Image capture completed for timestamp ${ts}")
}
