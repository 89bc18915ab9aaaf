package ai.belmelor.core.scanning

import com.google.ar.core.Pose

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Processes a FrameData object asynchronously by launching separate coroutines
 * to handle detection, object detection, capture and scan collection concurrently.
 *
 * @param shouldDetect true if detection should be performed.
 * @param frameData the FrameData object to process.
 * @param shouldDetectObjects true if object detection should be performed.
 * @param shouldCapture true if the camera image should be captured.
 * @param shouldCollect true if scan collection should be performed.
 * @param frameTimestamp unique timestamp for this frame.
 * @param scanner ARCoreScanner instance.
 * @param originPose origin pose for anchoring points.
 */
internal suspend fun CoroutineScope.processFrameDataAsync(
    shouldDetect: Boolean,
    frameData: FrameData,
    shouldDetectObjects: Boolean,
    shouldCapture: Boolean,
    shouldCollect: Boolean,
    frameTimestamp: Long,
    scanner: ARCoreScanner,
    originPose: Pose
) {
    // Detection and object detection need both the camera image and raw depth. Frames acquired
    // without either are skipped here rather than failing later.
    if (shouldDetect && frameData.yuvData != null && frameData.rawDepthData != null) {
        // The Deferred is discarded, so this function returns before the work finishes, and
        // failures surface through the receiving scope.
        async { runDetection(frameTimestamp, scanner, frameData) }
    }

    if (shouldDetectObjects && frameData.yuvData != null && frameData.rawDepthData != null) {
        async { runObjectDetection(scanner, frameData) }
    }

    if (shouldCapture && frameData.yuvData != null) {
        async { runCapture(frameTimestamp, scanner, frameData) }
    }


    // Collection runs even without images, so runCollection receives frames whose yuvData and
    // rawDepthData may be null.
    if (shouldCollect) {
        async { runCollection(frameTimestamp, frameData, scanner, originPose) }
    }
}
