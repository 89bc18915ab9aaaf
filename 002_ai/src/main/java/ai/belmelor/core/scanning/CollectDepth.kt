/*
 * Copies a frame's point and color buffers, then hands the copies to the scanner's depth
 * collection along with the frame's pose, planes, lighting and projection.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log

import com.google.ar.core.Pose

import java.nio.FloatBuffer

internal suspend fun ARCoreScanner.collectDepthFor(ts: Long, frameData: FrameData, originPose: Pose?) {
    Log.d("ARCoreScanner", "Starting depth collection for timestamp ${ts}")

    // creating a copy for async depth collection
    val asyncPoints = FloatBuffer.allocate(frameData.points.capacity())
    // Rewinding before the put copies from position zero; rewinding after leaves the frame's own
    // buffer readable from the start.
    frameData.points.rewind()
    asyncPoints.put(frameData.points)
    frameData.points.rewind()

    val asyncColors = FloatBuffer.allocate(frameData.colors.capacity())
    frameData.colors.rewind()
    asyncColors.put(frameData.colors)
    frameData.colors.rewind()

    // Throws if originPose is null; frameShape is null when the frame has no raw depth data.
    collectDepth(
        rawDepthBuffer = asyncPoints,
        rgbBytes = asyncColors,
        frameShape = frameData.rawDepthData?.shape,
        cameraSpaceToImageSpace = frameData::fromCameraSpaceToImageSpace,
        cameraPose = frameData.cameraPose,
        planes = frameData.planes,
        lightEstimate = frameData.lightEstimate,
        originPose = originPose!!,
        timestamp = frameData.timestamp,
    )
}
