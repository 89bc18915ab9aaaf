/*
 * Splits one frame's processing into concurrent tasks, each gated by its flag, and suspends until
 * all of them finish. Detection and object detection need both YUV and raw depth data, capture
 * needs YUV data, and collection runs whenever it is asked for.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import com.belmelor.dockwareandroid.domain.scanning.FrameData
import com.google.ar.core.Pose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun ARCoreScanner.processFrameDataAsync(frameTimestamp: Long, shouldDetect: Boolean, frameData: FrameData, shouldDetectObjects: Boolean, shouldCapture: Boolean, shouldCollect: Boolean, originPose: Pose) {
    try {
        // coroutineScope returns only after every task started in it has finished
        coroutineScope {
            // Start all background processing tasks in parallel

            if (shouldDetect) {
                // If either image is null, detection is skipped silently for this frame.
                frameData.yuvData?.let { yuvDataNotNull ->
                    frameData.rawDepthData?.let { rawDepthNotNull ->
                        async { detectFrame(frameTimestamp, frameData) }
                    }
                }
            }

            if (shouldDetectObjects) {
                frameData.yuvData?.let { yuvData ->
                    frameData.rawDepthData?.let { depthData ->
                        async { detectObjects(frameData) }
                    }
                }
            }

            if (shouldCapture) {
                frameData.yuvData?.let { yuvData ->
                    async { captureFrame(frameTimestamp, frameData) }
                }
            }

            if (shouldCollect) {
                // Runs even when the frame has no images, and only this task receives originPose.
                async { collectFrame(frameTimestamp, frameData, originPose) }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller still propagates instead of being logged as an
        // error.
        throw e
    } catch (e: Exception) {
        // A failing child cancels its siblings, so one error drops the rest of this frame's work.
        Log.e("ARCoreScanner", "Error during background frame processing for timestamp $frameTimestamp", e)
    } finally {
        // The FrameData is not closed here
        Log.d("ARCoreScanner", "Closing FrameData for timestamp $frameTimestamp (images held during processing)")
        Log.d("ARCoreScanner", "processFrameDataAsync completed for timestamp $frameTimestamp")
    }
}
