/*
 * Copies a frame's point and color buffers and hands them to the scanner's depth collection,
 * together with the frame's depth shape, pose, planes, light estimate and feature points, relative
 * to a given origin pose.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import com.belmelor.dockwareandroid.domain.scanning.FrameData
import com.google.ar.core.Pose
import java.nio.FloatBuffer

class DepthCollectionTask(
    private val frameTimestamp: Long,
    private val frameData: FrameData,
    private val scanner: ARCoreScanner,
    private val originPose: Pose?
) {

    fun collect() {
        Log.d("ARCoreScanner", "Starting depth collection for timestamp $frameTimestamp")
        // Copy points and colors into private buffers, leaving the source buffers rewound.
        
        val pointsCopy = FloatBuffer.allocate(frameData.points.capacity()).apply {
            // put reads the source from its current position to its limit, so rewinding first
            // copies the whole buffer, and rewinding again leaves the source at zero for other
            // readers.
            frameData.points.rewind()
            put(frameData.points)
            frameData.points.rewind()
        }
        
        val colorsCopy = FloatBuffer.allocate(frameData.colors.capacity()).apply {
            frameData.colors.rewind()
            put(frameData.colors)
            frameData.colors.rewind()
        }

        val depthMetersShape = frameData.rawDepthData?.shape

        // originPose must be set before collect is called, because a null origin throws a
        // NullPointerException at the !! below.
        scanner.collectDepth(
            points = pointsCopy,
            colors = colorsCopy,
            depthMetersShape = depthMetersShape,
            toImageSpace = { cameraPoint -> frameData.fromCameraSpaceToImageSpace(cameraPoint) },
            cameraPose = frameData.cameraPose,
            planes = frameData.planes,
            lightEstimate = frameData.lightEstimate,
            originPose = originPose!!,
            featurePoints = frameData.featurePoints
        )
    }
}
