/*
 * Gathers the results of one scan into a single data class: captured frames, poses, feature
 * points, barcodes, file metadata, a progress estimate and start and finish times. Notes may be
 * left out and default to null.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.files.PLYMetadata
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.feature_points.FeaturePointFrame
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.poses.ProgressEstimate
import ai.belmelor.core.scanning.poses.TimedPose

data class ScanResult(
    val frames: List<PointCloudFrame>,
    val metadata: PLYMetadata,
    val barcodes: List<BaseBarcode>,
    val allPoses: List<TimedPose>,
    val allFeaturePoints: List<FeaturePointFrame>,
    val jsonData: ScannerDataJson,
    val estimatedProgress: ProgressEstimate,
    val notes: String? = null,
    val startedAt: Long,
    val finishedAt: Long,
) {
    /**
     * Pairs a tapped 3D point with a pallet count and, as a data class, compares by these two
     * fields.
     */
    data class ScannerDataJson(
        val tappedPoint: Point3,
        val palletCount: Int,
    )
}
