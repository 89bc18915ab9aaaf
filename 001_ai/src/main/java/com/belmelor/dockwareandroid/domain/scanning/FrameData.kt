/*
 * Packages one ARCore frame into an immutable snapshot for the scanning pipeline. The companion's
 * create acquires only the requested camera image, raw depth and confidence images and feature
 * point cloud, copies what it needs out of them, keeps the floor planes from the session, and
 * closes every acquired resource in its finally block before returning. Because those images are
 * closed on exit, depth and YUV bytes are copied into owned buffers first. The instance method
 * then projects camera-space points into depth-buffer pixel coordinates, using the stored
 * intrinsics and depth size.
 */
package com.belmelor.dockwareandroid.domain.scanning

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.RawDepthData
import ai.belmelor.core.scanning.feature_points.FeaturePoint
import ai.belmelor.core.scanning.images.YuvData
import ai.belmelor.core.scanning.pointclouds.Point2
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudBox
import ai.belmelor.core.scanning.pointclouds.PointCloudHelper

import android.media.Image

import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Frame
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.PointCloud
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException

import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

import kotlin.math.abs

/**
 * The constructor is private, so instances come only from create, which fills every field from one
 * frame.
 */
class FrameData private constructor(
    val points: FloatBuffer,
    val colors: FloatBuffer,
    val timestamp: Long,
    val cameraPose: Pose,
    val dimensions: PointCloudBox,
    // Tracked upward-facing planes level with the lowest one
    val planes: List<Plane>,
    val lightEstimate: LightEstimate,
    val yuvData: YuvData?,
    val rawDepthData: RawDepthData?,
    val intrinsics: CameraIntrinsics,
    val featurePoints: Map<Int, FeaturePoint>
) {
    companion object {
        const val TAG = "FrameData"

        /**
         * One zero-length buffer is shared by every instance built without depth, and it is used
         * for both points and colors.
         */
        private val EMPTY_FLOAT_BUFFER: FloatBuffer = FloatBuffer.allocate(0)

        /**
         * The same cap goes to both the point and the color conversion, so both buffers are built
         * under one limit.
         */
        private const val MAX_DEPTH_POINTS = 15000

        /**
         * Returns null when ARCore data is not ready yet or when any step throws; the flags decide
         * which resources are acquired at all.
         */
        fun create(
            session: Session,
            frame: Frame,
            includeDepth: Boolean = true,
            includeYuv: Boolean = true,
            includeFeaturePoints: Boolean = false
        ): FrameData? {
            // These are declared outside the try so the finally block can release whatever was
            // acquired before a failure.
            var image: Image? = null
            var depthImage: Image? = null
            var confidenceImage: Image? = null
            var pointCloud: PointCloud? = null

            try {
                // These texture intrinsics are used to unproject depth here and are stored for
                // fromCameraSpaceToImageSpace.
                val intrinsics = frame.camera.textureIntrinsics

                // Acquire only the requested images and point cloud
                if (includeYuv) {
                    image = frame.acquireCameraImage()
                }
                if (includeDepth) {
                    depthImage = frame.acquireRawDepthImage16Bits()
                    confidenceImage = frame.acquireRawDepthConfidenceImage()
                }
                if (includeFeaturePoints) {
                    pointCloud = frame.acquirePointCloud()
                }

                // Acquire data for point clouds if needed
                val points: FloatBuffer
                val colors: FloatBuffer
                val rawDepthData: RawDepthData?

                if (includeDepth && depthImage != null && confidenceImage != null && image != null) {
                    // Cap the number of depth points
                    points = PointCloudHelper.convertRawDepthImagesTo3dPointBuffer(
                        depthImage,
                        confidenceImage,
                        intrinsics,
                        MAX_DEPTH_POINTS
                    )

                    // Extract colors
                    val imageCoords = PointCloudHelper.getImageCoordinatesForFullTexture(frame)
                    // Colors are sampled from the camera image at the depth pixels, so depth
                    // output needs the YUV image too; with includeYuv false the else branch runs.
                    colors = PointCloudHelper.convertImageToColorBuffer(
                        image,
                        depthImage,
                        imageCoords,
                        MAX_DEPTH_POINTS
                    )

                    // The 16-bit depth samples are read little-endian from the buffer's current
                    // position and copied, since depthImage is closed in finally.
                    val depthBuffer = depthImage.planes[0].buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    val depthCopy = ShortBuffer.allocate(depthBuffer.remaining())
                    depthCopy.put(depthBuffer)
                    // Flip resets the position to zero, so readers of RawDepthData see the whole
                    // copy.
                    depthCopy.flip()

                    rawDepthData = RawDepthData(
                        depthCopy,
                        width = depthImage.width,
                        height = depthImage.height
                    )
                } else {
                    points = EMPTY_FLOAT_BUFFER
                    colors = EMPTY_FLOAT_BUFFER
                    rawDepthData = null
                }

                // Each plane is copied into a byte array before the image is closed. The row and
                // pixel strides are kept so consumers can index padded rows, and plane 1's strides
                // describe the chroma data.
                val yuvData = if (includeYuv && image != null) {
                    val yBuffer = image.planes[0].buffer
                    val uBuffer = image.planes[1].buffer
                    val vBuffer = image.planes[2].buffer

                    val yBytes = ByteArray(yBuffer.remaining()).also { yBuffer.get(it) }
                    val uBytes = ByteArray(uBuffer.remaining()).also { uBuffer.get(it) }
                    val vBytes = ByteArray(vBuffer.remaining()).also { vBuffer.get(it) }

                    YuvData(
                        yBytes, uBytes, vBytes,
                        image.width, image.height,
                        image.planes[0].rowStride,
                        image.planes[1].pixelStride,
                        image.planes[1].rowStride
                    )
                } else {
                    null
                }

                // Keep floor planes: those level with the lowest tracked upward-facing plane
                val rawPlanes: Collection<Plane> = session.getAllTrackables(Plane::class.java)

                // Find all tracked HORIZONTAL_UPWARD_FACING planes
                val floorCandidates = rawPlanes.filter {
                    it.trackingState == TrackingState.TRACKING &&
                    it.type == Plane.Type.HORIZONTAL_UPWARD_FACING
                }

                // This is null when no upward-facing plane is tracked, which yields an empty plane
                // list.
                val lowestPlaneY = floorCandidates.minOfOrNull { it.centerPose.ty() }

                val planes = if (lowestPlaneY != null) {
                    // For example, with the lowest center y at -1.20, a plane at -1.17 (difference
                    // 0.03) is kept if both its extents are at least minSize, while one at -1.10
                    // (difference 0.10) is dropped.
                    val yThreshold = 0.0381
                    val minSize = 0.3048

                    floorCandidates.filter { plane ->
                        abs(plane.centerPose.ty() - lowestPlaneY) <= yThreshold &&
                        plane.extentX >= minSize &&
                        plane.extentZ >= minSize
                    }
                } else {
                    emptyList()
                }

                val featurePointsMap = if (pointCloud != null) {
                    convertPointCloudToMap(pointCloud)
                } else {
                    emptyMap()
                }

                // The timestamp is wall-clock milliseconds taken at creation, not the frame's own
                // timestamp.
                return FrameData(
                    points = points,
                    colors = colors,
                    timestamp = System.currentTimeMillis(),
                    cameraPose = frame.camera.pose,
                    dimensions = PointCloudBox(),
                    planes = planes,
                    lightEstimate = frame.lightEstimate,
                    yuvData = yuvData,
                    rawDepthData = rawDepthData,
                    intrinsics = intrinsics,
                    featurePoints = featurePointsMap
                )
            } catch (e: NotYetAvailableException) {
                // Data that is not ready yet is not an error, so null is returned without logging.
                return null
            } catch (e: Exception) {
                Log.e(TAG, "Failed to process FrameData", e)
                return null
            } finally {
                // This runs on every exit path, including the returns above, so no image or point
                // cloud outlives this call.
                image?.close()
                depthImage?.close()
                confidenceImage?.close()
                pointCloud?.release()
            }
        }

        /**
         * Reads the relative buffers in lockstep, one id and four floats per point, and stops at
         * whichever runs out first. Any exception yields an empty map.
         */
        fun convertPointCloudToMap(pointCloud: PointCloud): Map<Int, FeaturePoint> {
            return try {
                val ids = pointCloud.ids
                val points = pointCloud.points

                val idCount = ids.remaining()
                val pointFloatCount = points.remaining()
                // Each point takes four floats: x, y, z and confidence. For example, 10 ids and 36
                // floats give 9 points, so only 9 entries are read.
                val pointCount = pointFloatCount / 4

                val finalCount = minOf(idCount, pointCount)

                if (finalCount == 0) return emptyMap()

                val resultMap = HashMap<Int, FeaturePoint>(finalCount)

                for (i in 0 until finalCount) {
                    // Relative gets advance both buffers' positions, so a second pass over the
                    // same PointCloud would read nothing.
                    val id = ids.get()
                    val x = points.get()
                    val y = points.get()
                    val z = points.get()
                    val conf = points.get()

                    // Points with any NaN coordinate are skipped; a repeated id overwrites the
                    // earlier entry.
                    if (!x.isNaN() && !y.isNaN() && !z.isNaN()) {
                        resultMap[id] = FeaturePoint(
                            id = id,
                            x = x,
                            y = y,
                            z = z,
                            confidence = conf
                        )
                    }
                }
                resultMap
            } catch (e: Exception) {
                Log.e(TAG, "Error converting PointCloud", e)
                emptyMap()
            }
        }
    }

    /**
     * Projects a camera-space point with a pinhole model, where visible points have negative z. It
     * then rescales the result from intrinsics image size to depth-buffer size.
     */
    fun fromCameraSpaceToImageSpace(vector: Point3): Point2 {
        val intrinsics = this@FrameData.intrinsics
        val focalLength = intrinsics.focalLength
        val principalPoint = intrinsics.principalPoint
        val dimensions = intrinsics.imageDimensions

        val fx = focalLength[0]
        val fy = focalLength[1]
        val cx = principalPoint[0]
        val cy = principalPoint[1]

        // For example, x=0.1, z=-1, fx=500 and cx=320 give 0.1*500/1+320 = 370. Y is subtracted
        // from cy, so positive camera y moves up in the image. Both values are truncated to Int
        // before scaling.
        val imageX = ((vector.x * fx) / -(vector.z) + cx).toInt()
        val imageY = (cy - (vector.y * fy) / -(vector.z)).toInt()


        // When no depth was captured, 160 by 90 is used as the depth size.
        val depthWidth = this@FrameData.rawDepthData?.width ?: 160
        val depthHeight = this@FrameData.rawDepthData?.height ?: 90

        // For example, depth width 160 over image width 640 gives 0.25, so imageX 370 becomes
        // 92.5.
        val scaleX = depthWidth.toFloat() / dimensions[0]
        val scaleY = depthHeight.toFloat() / dimensions[1]

        // Scale image coordinates to depth buffer coordinates
        return Point2(
            imageX * scaleX,
            imageY * scaleY
        )
    }
}
