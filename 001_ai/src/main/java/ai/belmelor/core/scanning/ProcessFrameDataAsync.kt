/*
 * Runs one frame's background processing. Detection and capture work runs inside a coroutineScope.
 * When shouldCollect is set, snapshots of the point and color buffers are handed to collectDepth,
 * together with a deferred callback that produces raw depth from the same frameData. Exceptions
 * are logged, not rethrown, and the finally block only logs.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import com.google.ar.core.Pose
import java.nio.FloatBuffer
import kotlinx.coroutines.coroutineScope

internal suspend fun ARCoreScanner.processFrameDataAsync(
    shouldCollect: Boolean,
    frameTimestamp: Long,
    frameData: FrameData,
    originPose: Pose,
    shouldDetect: Boolean,
    shouldCapture: Boolean
) {
    try {
        try {
            // coroutineScope suspends until every child coroutine started by
            // processFrameDataAsync2 completes, so depth collection never overlaps it.
            coroutineScope {
                processFrameDataAsync2(shouldDetect, shouldCapture, frameTimestamp, frameData)
            }

            if (shouldCollect) {
                Log.d(ARCoreScanner.TAG, "Starting depth collection for timestamp $frameTimestamp")
                // The source is rewound before copying so the whole buffer is read. It is rewound
                // again afterwards so later readers of frameData start at position zero.
                val pointsCopy =
                    FloatBuffer.allocate(frameData.points.capacity()).also { copy ->
                        frameData.points.rewind()
                        copy.put(frameData.points)
                        frameData.points.rewind()
                    }
                val colorsCopy =
                    FloatBuffer.allocate(frameData.colors.capacity()).also { copy ->
                        frameData.colors.rewind()
                        copy.put(frameData.colors)
                        frameData.colors.rewind()
                    }
                val rawDepthShape = frameData.rawDepthData.shape
                collectDepth(
                    pointsCopy,
                    colorsCopy,
                    rawDepthShape,
                    // Evaluated lazily by collectDepth
                    { processFrameDataAsync3(frameData) },
                    frameData.cameraPose,
                    frameData.planes,
                    frameData.lightEstimate,
                    originPose
                )
            }
        } catch (e: Exception) {
            // Any failure ends here, so the caller resumes normally.
            Log.e(ARCoreScanner.TAG, "Error during background frame processing for timestamp $frameTimestamp", e)
        }
    } finally {
        Log.d(ARCoreScanner.TAG, "Closing FrameData for timestamp $frameTimestamp (images held during processing)")
        Log.d(ARCoreScanner.TAG, "processFrameDataAsync completed for timestamp $frameTimestamp")
    }
}
