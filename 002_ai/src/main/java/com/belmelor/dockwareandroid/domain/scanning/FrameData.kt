/*
 * Captures one ARCore frame as a value that stays usable after the frame's images are closed.
 * create acquires the camera image, raw 16-bit depth, depth confidence, texture intrinsics and
 * feature point cloud. It then builds point and color buffers, picks floor-level planes, and
 * copies the YUV and depth bytes into memory the class holds. Its finally block closes the images
 * and releases the point cloud. fromCameraSpaceToImageSpace later uses the stored intrinsics and
 * raw depth size to map camera-space points onto the depth image, and convertPointCloudToMap turns
 * ARCore feature points into a map keyed by id.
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
import kotlin.math.min

/**
 * Container class for all data from a single AR frame.
 */
class FrameData private constructor(
    val points: FloatBuffer,
    val colors: FloatBuffer,
    val timestamp: Long,
    val cameraPose: Pose,
    val dimensions: PointCloudBox,
    val planes: List<Plane>,
    val lightEstimate: LightEstimate,
    val yuvData: YuvData,
    val rawDepthData: RawDepthData,
    val intrinsics: CameraIntrinsics,
    val featurePoints: Map<Int, FeaturePoint>
) {

    /**
     * Pinhole projection that divides by -z, since ARCore cameras look down negative z, so points
     * in front of the camera have z < 0; the pixel is then rescaled from the intrinsics' image
     * size to the stored raw depth size.
     */
    fun fromCameraSpaceToImageSpace(vector: Point3): Point2 {

        // Act as camera.project(vector)
        val focalLength = intrinsics.getFocalLength()
        val principalPoint = intrinsics.getPrincipalPoint()
        val depthImageResolution = intrinsics.getImageDimensions()

        val fx = focalLength[0]
        val fy = focalLength[1]
        val cx = principalPoint[0]
        val cy = principalPoint[1]
        // Example: vector (0.1, 0.2, -2), fx 500, cx 320 gives x = 0.1*500/2 + 320 = 345; toInt
        // truncates here, before scaling, so the final coordinate carries no sub-pixel part from
        // this step.
        val x = (vector.x * fx / (-vector.z) + cx).toInt()
        val y = (vector.y * fy / (-vector.z) + cy).toInt()

        val depthImageWidth = depthImageResolution[0]
        val depthImageHeight = depthImageResolution[1]

        val realDepthImageWidth = rawDepthData.width
        val realDepthImageHeight = rawDepthData.height

        // Calculate the scaling factors
        val scaleX = realDepthImageWidth / depthImageWidth.toFloat()
        val scaleY = realDepthImageHeight / depthImageHeight.toFloat()

        // Adjust the calculated x and y based on the scaling factors
        return Point2(
            x * scaleX,
            y * scaleY
        )
    }

    companion object {
        const val TAG = "FrameData"

        /**
         * Factory method to create a FrameData instance from an ARCore session.
         * It handles all potential exceptions during image acquisition and processing.
         *
         * @param session The current ARCore session.
         * @param frame The current ARCore frame.
         * @return A FrameData instance if data is available, otherwise null.
         */
        fun create(session: Session, frame: Frame): FrameData? {
            // Declared outside the try so the catch and finally blocks can close whatever was
            // acquired before a failure.
            var cameraImage: android.media.Image? = null
            var depthImage: android.media.Image? = null
            var confidenceImage: android.media.Image? = null
            var intrinsics: CameraIntrinsics? = null
            var featurePoints: PointCloud? = null

            try {
                // Acquire each image individually to ensure they're all available
                cameraImage = frame.acquireCameraImage()
                depthImage = frame.acquireRawDepthImage16Bits()
                confidenceImage = frame.acquireRawDepthConfidenceImage()
                intrinsics = frame.getCamera().getTextureIntrinsics()
                featurePoints = frame.acquirePointCloud()
            } catch (e: NotYetAvailableException) {
                cameraImage?.close()
                depthImage?.close()
                confidenceImage?.close()
                return null
            } catch (e: Exception) {
                Log.e(TAG, "Failed to acquire all images", e)
                cameraImage?.close()
                depthImage?.close()
                confidenceImage?.close()
                return null
            }

            try {
                // The same cap is passed to both the point and the color conversion.
                val maxNumberOfPointsToRender: Int = 50000
                // Convert points to FloatBuffers
                val points = PointCloudHelper.convertRawDepthImagesTo3dPointBuffer(
                    depthImage,
                    confidenceImage,
                    intrinsics,
                    maxNumberOfPointsToRender
                )

                // Texture coordinates for the whole camera image, passed on to the color
                // conversion.
                val imageRegionCoordinates: FloatBuffer =
                    PointCloudHelper.getImageCoordinatesForFullTexture(frame)

                val colors = PointCloudHelper.convertImageToColorBuffer(
                    cameraImage,
                    depthImage,
                    imageRegionCoordinates,
                    maxNumberOfPointsToRender
                )

                // Get all tracked planes
                val allPlanes = session.getAllTrackables(Plane::class.java)

                // Drops planes that are paused or stopped, so later filters see only currently
                // tracked surfaces.
                val trackedPlanes = allPlanes.filter {
                    it.trackingState == TrackingState.TRACKING
                }

                // Filter for horizontal upward-facing planes and get the lowest Y coordinate of them all.
                val horizontalUpwardPlanes =
                    trackedPlanes.filter { it.type == Plane.Type.HORIZONTAL_UPWARD_FACING }

                // Smallest center height among upward-facing horizontal planes, or null when there
                // are none, which makes bestPlanes empty.
                var lowestPlaneHeight =
                    horizontalUpwardPlanes.takeIf { it.isNotEmpty() }?.minOf { it.centerPose.ty() }

                var bestPlanes = lowestPlaneHeight?.let { minHeight ->
                    horizontalUpwardPlanes.filter {
                        // Keeps planes within 0.0381 m (1.5 in) of the lowest height that extend
                        // at least 0.3048 m (1 ft) on both axes; with the lowest at y -1.20, a 0.5
                        // x 0.5 m plane at -1.17 is kept and one at -1.10 is dropped.
                        abs(it.centerPose.ty() - minHeight) <= 0.0381 && it.extentX >= 1 * 0.3048 && it.extentZ >= 1 * 0.3048
                    }
                } ?: emptyList()

                // Each plane is copied from its buffer's current position into a byte array
                // because the image is closed in finally.
                val yBuffer = cameraImage.planes[0].buffer
                val yData = ByteArray(yBuffer.remaining())
                yBuffer.get(yData)

                val uBuffer = cameraImage.planes[1].buffer
                val uData = ByteArray(uBuffer.remaining())
                uBuffer.get(uData)

                val vBuffer = cameraImage.planes[2].buffer
                val vData = ByteArray(vBuffer.remaining())
                vBuffer.get(vData)

                val imageWidth = cameraImage.width
                val imageHeight = cameraImage.height
                // Only plane 1's strides are recorded, so both chroma arrays are described by the
                // U plane's layout.
                val yRowStride = cameraImage.planes[0].rowStride
                val uvPixelStride = cameraImage.planes[1].pixelStride
                val uvRowStride = cameraImage.planes[1].rowStride


                val yuvData = YuvData(
                    yData, uData, vData, imageWidth, imageHeight, yRowStride, uvPixelStride, uvRowStride
                )

                // The depth plane is read as little-endian 16-bit samples, then copied into a heap
                // buffer and flipped so the copy starts at position 0 with its limit at the sample
                // count, ready to read after the image is closed.
                val sourceDepthBuffer: ShortBuffer =
                    depthImage.planes[0].buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                val copiedDepthBuffer =
                    ShortBuffer.allocate(sourceDepthBuffer.remaining()).apply {
                        put(sourceDepthBuffer)
                        flip()
                    }
                val depthWidth = depthImage.width
                val depthHeight = depthImage.height
                val rawDepthData = RawDepthData(copiedDepthBuffer, depthWidth, depthHeight)

                // Return the created FrameData instance
                return FrameData(
                    points = points,
                    colors = colors,
                    timestamp = System.currentTimeMillis(),
                    cameraPose = frame.getCamera().pose,
                    dimensions = PointCloudBox(),
                    planes = bestPlanes,
                    lightEstimate = frame.lightEstimate,
                    yuvData = yuvData,
                    rawDepthData = rawDepthData,
                    intrinsics = intrinsics,
                    featurePoints = convertPointCloudToMap(featurePoints)
                )
            } catch (e: Exception) {
                // Any processing failure yields null; the finally block still closes the images
                // and releases the point cloud.
                Log.e(TAG, "Failed to process and copy FrameData", e)
                return null
            } finally {
                // This block runs unconditionally, ensuring images are always closed.
                // Using ?.close() makes it safe even if an image was null.
                cameraImage?.close()
                depthImage?.close()
                confidenceImage?.close()
                featurePoints?.release()
            }
        }

        /**
         * Each point is four floats (x, y, z, confidence) paired with one int id, read with
         * relative gets that advance both buffers. The loop count is the smaller of the id count
         * and floats / 4, e.g. 400 floats and 90 ids give 90 points. A repeated id overwrites the
         * earlier entry, and any exception yields an empty map.
         */
        fun convertPointCloudToMap(pointCloud: PointCloud): Map<Int, FeaturePoint> {
            return try {
                // Read the IDs, which are integers.
                val idBuffer = pointCloud.ids
                // Read the points, which are floats.
                val pointBuffer = pointCloud.points

                val idCount = idBuffer.remaining()
                val pointFloatCount = pointBuffer.remaining()
                val actualPointCount = pointFloatCount / 4

                // Determine the true number of points given the number of ids.
                val count = min(idCount, actualPointCount)

                Log.d(
                    TAG,
                    "floats=$pointFloatCount ids=$idCount → $actualPointCount points"
                )
                // With no ids or fewer than four floats there is nothing to pair, so an empty map
                // is returned.
                if (count == 0) return emptyMap()

                val pointMap = mutableMapOf<Int, FeaturePoint>()
                for (i in 0..<count) {
                    // Read the integer ID from its buffer.
                    val id = idBuffer.get()

                    // Read the four float values for one point.
                    val x = pointBuffer.get()
                    val y = pointBuffer.get()
                    val z = pointBuffer.get()
                    val confidence = pointBuffer.get()

                    // Only the coordinates are checked for NaN; the confidence value is stored as
                    // read.
                    if (!x.isNaN() && !y.isNaN() && !z.isNaN()) {
                        pointMap[id] = FeaturePoint(id, x, y, z, confidence)
                    }
                }
                pointMap
            } catch (e: Exception) {
                Log.e(TAG, "Error converting PointCloud to map", e)
                mapOf() // Return an empty map on error
            }
        }
    }
}
