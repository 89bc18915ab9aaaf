/*
 * Holds one captured AR frame: camera position, point-cloud vertices, detected planes, three pose
 * matrices, light estimate and feature points. The ARCore constructor derives the matrices from
 * the camera and origin poses. The position-only constructor fills identity matrices and empty
 * data. exportSnapshot can drop points below any plane through pointsWithoutFloor, then passes the
 * points and debug metadata to SnapshotFiles. toSnapshotInfos turns a frame list into index,
 * timestamp and position records for the validator.
 */
package ai.belmelor.core.scanning.pointclouds

import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.fromPose
import ai.belmelor.core.files.PLYMetadata
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.feature_points.FeaturePoint
import ai.belmelor.core.scanning.validation.SnapshotValidator
import com.google.ar.core.LightEstimate
import com.google.ar.core.Pose

/**
 * When no timestamp is given, it defaults to System.currentTimeMillis at construction; both
 * secondary constructors set orientationDegrees to 0.
 */
data class PointCloudFrame(
    val cameraPosition: Point3,
    val planes: List<Plane> = emptyList(),
    val points: List<PointCloudVertex>,
    val cameraSpaceToWorldSpace: Matrix4x4,
    val cameraSpaceToFrameSpace: Matrix4x4,
    val frameSpaceToWorldSpace: Matrix4x4,
    val orientationDegrees: Float,
    val timestamp: Long = System.currentTimeMillis(),
    val lightEstimatePixelIntensity: Float,
    val lightEstimateColorCorrection: List<Float>,
    val featurePoints: Map<Int, FeaturePoint>,
) {
    /**
     * Builds a frame from the ARCore camera and origin poses and the frame's light estimate.
     */
    constructor(
        cameraPose: Pose,
        originPose: Pose,
        points: List<PointCloudVertex>,
        planes: List<Plane>,
        lightEstimate: LightEstimate,
        timestamp: Long = System.currentTimeMillis(),
        featurePoints: Map<Int, FeaturePoint>,
    ) : this(
        cameraPosition = Point3(
            x = cameraPose.tx(),
            y = cameraPose.ty(),
            z = cameraPose.tz()
        ),
        planes = planes,
        points = points,
        cameraSpaceToWorldSpace = Matrix4x4.fromPose(originPose.compose(cameraPose)),
        cameraSpaceToFrameSpace = Matrix4x4.fromPose(cameraPose),
        frameSpaceToWorldSpace = Matrix4x4.fromPose(originPose),
        orientationDegrees = 0f,
        timestamp = timestamp,
        lightEstimatePixelIntensity = lightEstimate.pixelIntensity,
        lightEstimateColorCorrection = lightEstimate.let {
            // The color correction is written into a four-element buffer from offset 0, so the
            // list always has four values here.
            val floatArray = FloatArray(4)
            it.getColorCorrection(floatArray, 0)
            floatArray.toList()
        },
        featurePoints = featurePoints,
    )

    /**
     * Frame with a position only: identity matrices, no points, planes or feature points, pixel
     * intensity 1 and empty color correction.
     */
    constructor(cameraPosition: Point3, timestamp: Long) : this(
        cameraPosition = cameraPosition,
        planes = emptyList(),
        points = emptyList(),
        cameraSpaceToWorldSpace = Matrix4x4.identity,
        cameraSpaceToFrameSpace = Matrix4x4.identity,
        frameSpaceToWorldSpace = Matrix4x4.identity,
        orientationDegrees = 0f,
        timestamp = timestamp,
        lightEstimatePixelIntensity = 1f,
        lightEstimateColorCorrection = emptyList(),
        featurePoints = emptyMap(),
    )

    /**
     * A point is kept only if no plane reports it below; with no planes, every point survives.
     */
    fun pointsWithoutFloor(): List<PointCloudVertex> {
        return points.filter { point ->
            planes.all { plane ->
                !plane.isPointBelow(point.toVector3())
            }
        }
    }

    companion object {
        /** Index, timestamp and camera position of each frame, as the snapshot validator reads them. */
        fun toSnapshotInfos(frames: List<PointCloudFrame>) = frames.mapIndexed { index, frame ->
            SnapshotValidator.SnapshotInfo(index = index, timestamp = frame.timestamp, cameraPosition = frame.cameraPosition)
        }
    }

    /**
     * The file name is snapshot-<indexForFileNames> inside folderPath, so index 3 gives
     * snapshot-3.
     */
    suspend fun exportSnapshot(folderPath: String, indexForFileNames: Int, includeFloor: Boolean = true) {
        val points = if (includeFloor) points else pointsWithoutFloor()
        Log.d("PointCloudFrame", "frame points: ${points.size} out of ${this.points.size}")
        Log.d("PointCloudFrame", "planes detected: ${planes.size}")

        val metadata = PLYMetadata(
            frameDebugValues = FrameDebugValues(this)
        )

        SnapshotFiles.exportSnapshot(
            points = points,
            metadata = metadata,
            folderPath = folderPath,
            fileName = "snapshot-$indexForFileNames",
        )
    }
}
