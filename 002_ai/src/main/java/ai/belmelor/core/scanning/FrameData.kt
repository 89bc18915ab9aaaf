package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.feature_points.FeaturePoint
import ai.belmelor.core.scanning.images.YuvData
import ai.belmelor.core.scanning.pointclouds.Point2
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudBox
import ai.belmelor.core.scanning.pointclouds.PointCloudHelper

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
import java.util.HashMap

/**
 * Captures camera images + raw depth and confidence data
 * from an ARCore Frame.
 *
 *
 * Converts raw 16-bit depth array into 3D points using
 * the camera intrinsics.
 */
class FrameData private constructor(
    val points: FloatBuffer,
    val colors: FloatBuffer,
    val timestamp: Long,
    val cameraPose: Pose,
    val dimensions: PointCloudBox,
    val planes: List<Plane>,
    val lightEstimate: LightEstimate,
    val yuvData: YuvData?,
    val rawDepthData: RawDepthData?,
    val intrinsics: CameraIntrinsics,
    val featurePoints: Map<Int, FeaturePoint>
) {

    companion object {
        const val TAG = "FrameData"
        private const val MAX_DEPTH_POINTS = 15000
        private val EMPTY_FLOAT_BUFFER = FloatBuffer.allocate(0)

        /**
         * Creates a FrameData object from an ARCore Frame.
         */
        fun create(
            session: Session,
            frame: Frame,
            includeDepth: Boolean = true,
            includeYuv: Boolean = true,
            includeFeaturePoints: Boolean = false
        ): FrameData? {
            // Declared outside the try so finally can release whatever was acquired, even when a
            // later acquire throws.
            var cameraImage: android.media.Image? = null
            var depthImage: android.media.Image? = null
            var confidenceImage: android.media.Image? = null
            var feauturePointsPC: PointCloud? = null

            try {
                val intrinsics = frame.camera.textureIntrinsics

                // Grab the camera image
                if (includeYuv) {
                    // Early in a session this can throw NotYetAvailableException, which makes the
                    // whole frame null.
                    cameraImage = frame.acquireCameraImage()
                }
                // Grab the raw depth and confidence images
                if (includeDepth) {
                    depthImage = frame.acquireRawDepthImage16Bits()
                    confidenceImage = frame.acquireRawDepthConfidenceImage()

                }
                if (includeFeaturePoints){
                    feauturePointsPC = frame.acquirePointCloud()
                }

                // create point cloud
                val (pointBuffer, colorsBuffer, rawDepthData) = if (includeDepth && depthImage != null && confidenceImage != null && cameraImage != null) {
                    val points = PointCloudHelper.convertRawDepthImagesTo3dPointBuffer(
                        depthImage,
                        confidenceImage,
                        intrinsics,
                        MAX_DEPTH_POINTS
                    )
                    val imageRegionCoordinates = PointCloudHelper.getImageCoordinatesForFullTexture(frame)
                    // Points and colours share the same cap, so both buffers stay bounded by
                    // MAX_DEPTH_POINTS.
                    val colors = PointCloudHelper.convertImageToColorBuffer(cameraImage, depthImage, imageRegionCoordinates, maxPointCount = MAX_DEPTH_POINTS)

                    // Converts the raw depth image into simple data class
                    // TODO can the depth image be saved as a YUV image?
                    val depthData = RawDepthData(
                        buffer = ShortArray(depthImage.planes[0].buffer.asShortBuffer().remaining()).also {
                            // The samples are copied out because the image is closed in finally,
                            // before FrameData is used.
                            depthImage.planes[0].buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it)
                        },
                        width = depthImage.width,
                        height = depthImage.height
                    )

                    Triple(points, colors, depthData)
                } else {
                    Triple(EMPTY_FLOAT_BUFFER, EMPTY_FLOAT_BUFFER, null)
                }

                // Converts camera image into simple data class
                val yuvData = if (includeYuv && cameraImage != null) {
                    val yPlane = cameraImage.planes[0]
                    val uPlane = cameraImage.planes[1]
                    val vPlane = cameraImage.planes[2]

                    // Each plane is copied because the camera image is closed in finally. Reading
                    // advances each buffer's position.
                    val yBuffer = ByteArray(yPlane.buffer.remaining()).also { yPlane.buffer.get(it) }
                    val uBuffer = ByteArray(uPlane.buffer.remaining()).also { uPlane.buffer.get(it) }
                    val vBuffer = ByteArray(vPlane.buffer.remaining()).also { vPlane.buffer.get(it) }

                    YuvData(
                        yBuffer = yBuffer,
                        uBuffer = uBuffer,
                        vBuffer = vBuffer,
                        width = cameraImage.width,
                        height = cameraImage.height,
                        yRowStride = cameraImage.planes[0].rowStride,
                        uvPixelStride = cameraImage.planes[1].pixelStride,
                        uvRowStride = cameraImage.planes[1].rowStride
                    )
                } else {
                    null
                }

                // Example: with the lowest floor at y = -1.23, a plane at -1.20 (0.03 apart) is
                // kept and one at -1.15 is dropped.
                val trackables = session.getAllTrackables(Plane::class.java)
                // Filter for tracking state TRACKING and horizontal facing upwards
                val floorPlanes = trackables.filter {
                    it.trackingState == TrackingState.TRACKING &&
                            it.type == Plane.Type.HORIZONTAL_UPWARD_FACING
                }
                //Find the lowest plane
                val lowestY = floorPlanes.minOfOrNull { it.centerPose.ty() }
                //Keep planes within 0.0381 m of the lowest one that are at least 0.3048 m wide and long
                val filteredPlanes =  lowestY?.let { lowest ->
                    floorPlanes.filter { Math.abs(it.centerPose.ty() - lowest) <= 0.0381 && it.extentX>= 0.3048 && it.extentZ>= 0.3048}
                } ?: emptyList()
                val featurePoints = feauturePointsPC?.let { convertPointCloudToMap(it) } ?: emptyMap()
                // The timestamp is wall-clock time at creation, not the ARCore frame time.
                return FrameData(
                    timestamp = System.currentTimeMillis(),
                    cameraPose = frame.camera.pose,
                    points = pointBuffer,
                    colors = colorsBuffer,
                    planes = filteredPlanes,
                    dimensions = PointCloudBox(),
                    lightEstimate = frame.lightEstimate,
                    yuvData = yuvData,
                    rawDepthData = rawDepthData,
                    intrinsics = intrinsics!!,
                    featurePoints = featurePoints
                )

            } catch (e: NotYetAvailableException) {
                // Data is not ready yet. Null is returned without logging so the caller simply
                // skips this frame.
                return null
            } catch (e: Exception) {
                Log.e(TAG, "Failed to process FrameData", e)
                return null
            } finally {
                // Always runs, on success and on failure. Images left open can exhaust ARCore's
                // image pool and block later acquires.
                cameraImage?.close()
                depthImage?.close()
                confidenceImage?.close()
                feauturePointsPC?.release()
            }
        }
        fun convertPointCloudToMap(pointCloud: PointCloud): Map<Int, FeaturePoint> {
            return try {
                val idsBuffer = pointCloud.ids // IntBuffer
                val pointsBuffer = pointCloud.points // FloatBuffer (x,y,z,confidence)

                val pointCount = idsBuffer.remaining()
                // Each point holds four floats: x, y, z and confidence.
                val pointCloudCount = pointsBuffer.remaining() / 4

                // The smaller count guards against mismatched buffers. For example, 10 ids and 38
                // floats (9 points) read 9.
                val actualCount = minOf(pointCount, pointCloudCount)
                if (actualCount == 0) return emptyMap()

                val pointMap = HashMap<Int, FeaturePoint>(actualCount) // Pre-sized HashMap for speed

                // Relative get() advances both buffers, starting from their current positions.
                for (i in 0 until actualCount) {
                    val id = idsBuffer.get()
                    val x = pointsBuffer.get()
                    val y = pointsBuffer.get()
                    val z = pointsBuffer.get()
                    val confidence = pointsBuffer.get()

                    // NaN points are dropped, so the map can hold fewer than actualCount entries.
                    // A repeated id keeps its last point.
                    if (!x.isNaN() && !y.isNaN() && !z.isNaN()) { // filter NaN here
                        pointMap[id] = FeaturePoint(id, x, y, z, confidence)
                    }
                }

                pointMap

            } catch (e: Exception) {
                // A failure gives an empty map instead of losing the whole frame.
                Log.e(TAG, "Error converting PointCloud", e)
                emptyMap()
            }
        }
    }

    /**
     * Projects a 3D point expressed in ARCore camera space [vector] into the
     * corresponding pixel coordinates in the depth images returned by
     * `frame.acquireRawDepthImage16Bits()` / `frame.acquireRawDepthConfidenceImage()`.
     *
     * The depth images are smaller than the camera texture.  We therefore:
     *  1. Use the camera intrinsics to project the 3D point to pixel
     *     coordinates in the texture image plane.
     *  2. Scale those coordinates by the ratio (depthWidth / rgbWidth) and
     *     (depthHeight / rgbHeight) to get the corresponding position in the
     *     depth image, assuming 160x90 when no depth data is present.
     */
    fun fromCameraSpaceToImageSpace(vector: Point3): Point2 {
        val (fx, fy) = intrinsics.focalLength
        val (cx, cy) = intrinsics.principalPoint
        val (rgbWidth, rgbHeight) = intrinsics.imageDimensions

        // Perspective projection to RGB image plane.
        val u = (fx * vector.x / -vector.z + cx).toInt()
        // The camera looks down -Z, so dividing by -z yields positive depth. Camera y points up
        // while image rows go down, hence the subtraction. At z = 0 the result is infinite or NaN,
        // which toInt turns into Int limits or 0.
        val v = (cy - fy * vector.y / -vector.z).toInt()

        // Scale to depth image resolution.
        val depthWidth = rawDepthData?.width ?: 160
        val depthHeight = rawDepthData?.height ?: 90

        // Example: depth 160x90 on a 1920x1080 texture gives 1/12, so u = 960 becomes 80.
        val scaleX = depthWidth.toFloat() / rgbWidth
        val scaleY = depthHeight.toFloat() / rgbHeight

        // u and v are truncated before scaling. The result is not clamped and can fall outside the
        // depth image.
        val depthU = u * scaleX
        val depthV = v * scaleY

        return Point2(depthU, depthV)
    }
}
