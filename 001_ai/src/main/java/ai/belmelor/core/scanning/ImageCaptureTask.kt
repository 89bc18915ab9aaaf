/*
 * Passes one frame's YUV data to the scanner's image capture and logs the captured image's name
 * when it returns one.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import com.belmelor.dockwareandroid.domain.scanning.FrameData

class ImageCaptureTask(
    private val frameTimestamp: Long,
    private val scanner: ARCoreScanner,
    private val frameData: FrameData
) {

    suspend fun capture() {
        Log.d("ARCoreScanner", "Starting image capture for timestamp $frameTimestamp")
        val capturedImage = scanner.imageCapture.capture(frameData.yuvData)
        // A null result is only left out of the log, and no error is raised.
        if (capturedImage != null) {
            Log.d("ARCoreScanner", "Captured image: ${capturedImage.name}")
        }
        Log.d("ARCoreScanner", "Image capture completed for timestamp $frameTimestamp")
    }
}
