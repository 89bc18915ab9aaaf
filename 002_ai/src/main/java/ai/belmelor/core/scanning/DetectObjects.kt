/*
 * Returns the object detections for one frame's image, depth, camera pose and intrinsics.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.scanning.yolo.Detection

internal suspend fun ARCoreScanner.detectObjects(frameData: FrameData): List<Detection> {
    // Throws if YUV or raw depth data is missing.
    return objectDetectionManager.detect(
        yuvData = frameData.yuvData!!,
        rawDepthData = frameData.rawDepthData!!,
        cameraPose = frameData.cameraPose,
        intrinsics = frameData.intrinsics,
    )
}
