/*
 * Runs object detection on one frame's color, depth, pose and intrinsics through the scanner's
 * object detection manager and returns its detections unchanged.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.scanning.yolo.Detection
import com.belmelor.dockwareandroid.domain.scanning.FrameData

class ObjectDetectionTask(
    private val scanner: ARCoreScanner,
    private val frameData: FrameData
) {

    suspend fun detect(): List<Detection> {
        return scanner.objectDetectionManager.detect(
            rgb = frameData.yuvData,
            depthMetersCHW = frameData.rawDepthData,
            cameraPose = frameData.cameraPose,
            intrs = frameData.intrinsics,
        )
    }
}
