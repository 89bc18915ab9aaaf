package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import ai.belmelor.core.scanning.pointclouds.invoke

import com.google.ar.core.Pose

/**
 * Capture current frame as a snapshot and start exporting it to PLY file
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun ARCoreScanner.captureSnapshotFrame(
    framePoints: List<PointCloudVertex>,
    cameraPose: Pose,
    originPose: Pose,
    planes: Collection<com.google.ar.core.Plane>,
    lightEstimate: com.google.ar.core.LightEstimate,
    timestamp: Long
) {
    // Any failure is only logged and never rethrown, so the caller cannot tell whether the
    // snapshot was added or exported.
    try {
        // Create a snapshot of the current frame and add to frames list immediately
        val frame = PointCloudFrame(
            cameraPose = cameraPose,
            originPose = originPose,
            points = framePoints.toList(), // Copy collection
            planes = planes.map { ai.belmelor.core.scanning.pointclouds.Plane(it) },
            lightEstimate = lightEstimate,
            timestamp = timestamp,
            featurePoints = emptyMap()
        )
        
        // Add frame to frames collection immediately so it's included in point aggregation
        val frameIndex = synchronized(frames) {
            // The frame index is taken under the same lock as the add.
            frames.add(frame)
            frames.size - 1
        }
        
        // Export to PLY file
        val folderId = currentScanFolderId
        val subfolderPath = SnapshotFiles.getSubfolderPath(folderId)
        
        // The frame stays in frames even when capture has stopped; only the PLY export is skipped.
        if (!isCapturing) {
            // Nothing is exported once capturing has stopped
            return
        }
        
        Log.d("ARCoreScanner", "Starting PLY export for snapshot $frameIndex to folder: $folderId")
        val startTime = System.currentTimeMillis()
        // The export runs inside this suspend call, so the logged duration covers only the export.
        frame.exportSnapshot(subfolderPath, frameIndex, includeFloor = true)
        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime
        Log.d("ARCoreScanner", "PLY export completed for snapshot $frameIndex (took ${duration}ms)")

    } catch (e: Exception) {
        Log.e("ARCoreScanner", "Error capturing snapshot frame", e)
    }
}
