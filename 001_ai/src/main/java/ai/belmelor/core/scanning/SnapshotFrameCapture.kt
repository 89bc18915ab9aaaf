/*
 * Builds a point cloud frame from one frame's vertices, poses, planes, light estimate and feature
 * points, appends it to the scanner's shared frame list, then writes it as an ASCII PLY snapshot
 * into the current scan folder. The frame is appended before the capturing check, so it stays in
 * the list even when the export is skipped. Any exception is logged rather than thrown.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.feature_points.FeaturePoint
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import ai.belmelor.core.scanning.pointclouds.Plane as PointCloudPlane

class SnapshotFrameCapture(
    private val framePoints: List<PointCloudVertex>,
    private val cameraPose: Pose,
    private val originPose: Pose,
    private val planes: Collection<Plane>,
    private val lightEstimate: LightEstimate,
    private val timestamp: Long,
    private val featurePoints: Map<Int, FeaturePoint>,
    private val scanner: ARCoreScanner
) {

    suspend fun capture() {
        try {
            // This is a shallow copy, so later changes to the caller's list do not alter the
            // stored frame.
            val frameCopy = ArrayList<PointCloudVertex>(framePoints.size).apply {
                addAll(framePoints)
            }

            val pointCloudFrame = PointCloudFrame(
                cameraPose = cameraPose,
                originPose = originPose,
                points = frameCopy,
                planes = planes.map { PointCloudPlane(it) },
                lightEstimate = lightEstimate,
                timestamp = timestamp,
                featurePoints = featurePoints
            )

            // scanner.frames is shared between captures, so every add and size read takes its
            // lock.
            // The index is read under the same lock as the add, so it is this frame's position.
            val frameIndex = synchronized(scanner.frames) {
                scanner.frames.add(pointCloudFrame)
                // For example, a list holding three frames grows to four, and this frame gets
                // index 3.
                scanner.frames.size - 1
            }

            val folder = scanner.currentScanFolderId
            val folderPath = SnapshotFiles.getSubfolderPath(folder)
            // If capture stops between the add and this check, the export is skipped but the frame
            // stays in the list.
            if (!scanner.isCapturing()) return

            Log.d("ARCoreScanner", "Starting PLY export for snapshot $frameIndex to folder: $folder")
            val startTime = System.currentTimeMillis()

            pointCloudFrame.exportSnapshot(
                bucketDirectory = folderPath,
                frameIndex = frameIndex,
                ascii = true,
            )

            val endTime = System.currentTimeMillis()
            Log.d("ARCoreScanner", "PLY export completed for snapshot $frameIndex (took ${endTime - startTime}ms)")
        } catch (e: Exception) {
            // Failures in building, storing or exporting end here, so the caller continues without
            // an exception.
            Log.e("ARCoreScanner", "Error capturing snapshot frame", e)
        }
    }
}
