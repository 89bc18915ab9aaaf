/*
 * Stores one point-cloud snapshot in the scanner's shared frames list and then, if capture is
 * still running, writes it to the current scan folder's subfolder through exportSnapshot. Access
 * to frames is guarded by locking the list itself.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.Pose

/**
 * Capture a snapshot frame with its point cloud and pose data
 */
internal suspend fun ARCoreScanner.captureSnapshotFrame(
    framePoints: List<PointCloudVertex>,
    cameraPose: Pose,
    originPose: Pose,
    planes: Collection<Plane>,
    lightEstimate: LightEstimate,
    timestamp: Long,
) {
    try {
        // Store the data in memory (thread-safe copy)
        val pointsCopy =
            ArrayList<PointCloudVertex>(framePoints.size).apply {
                // The copy keeps the stored frame independent of later changes to the caller's
                // list.
                addAll(framePoints)
            }
        val performanceTiming =
            PointCloudFrame(
                cameraPose,
                originPose,
                pointsCopy,
                planes.map { ai.belmelor.core.scanning.pointclouds.Plane(it) },
                lightEstimate,
                timestamp,
            )

        // The frame is added before the capture check, so it stays in memory even when export is
        // skipped.
        synchronized(frames) {
            frames.add(performanceTiming)
        }

        // Export to PLY file (this is the slow operation)
        val scanFolderId = currentScanFolderId
        val scanSubfolderPath =
            SnapshotFiles
                .getSubfolderPath(context, scanFolderId)
        // Check if we're still capturing before starting expensive operations
        if (!isCapturing()) {
            return
        }

        // The export index is the list size minus one at this moment, so the third stored frame is
        // exported as 2.
        val frameCount = synchronized(frames) { frames.size - 1 }
        Log.d(TAG, "Starting PLY export for snapshot $frameCount to folder: $scanFolderId")
        val exportStartTime = System.currentTimeMillis()

        performanceTiming.exportSnapshot(
            scanSubfolderPath,
            frameCount,
            true,
        )

        val exportDuration = System.currentTimeMillis() - exportStartTime
        Log.d(TAG, "PLY export completed for snapshot $frameCount (took ${exportDuration}ms)")
    } catch (e: Exception) {
        // Any exception, including one from export or a coroutine CancellationException, is logged
        // here and not rethrown.
        Log.e("ARCoreScanner", "Error capturing snapshot frame", e)
    }
}
