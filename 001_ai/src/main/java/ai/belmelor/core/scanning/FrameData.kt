/*
 * Builds a self-contained snapshot of one ARCore frame. It acquires the camera, raw depth and
 * depth-confidence images, builds a capped point cloud and a color buffer, and keeps the tracked
 * upward-facing planes at the lowest floor level. It then copies the YUV and depth pixels so they
 * stay valid after the images are closed. The constructor is private, so create is the only entry
 * point, and it returns null when an image is not yet available or any step throws an exception.
 * fromCameraSpaceToImageSpace uses the stored intrinsics and depth size to map camera-space points
 * to depth-image pixels.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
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
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException

import java.nio.Buffer
import java.nio.FloatBuffer
import java.nio.ShortBuffer

import kotlin.math.abs

/**
 * All data needed for scan of a single frame
 */
class FrameData private constructor(
    val points                  : FloatBuffer,
    val colors                  : FloatBuffer,
    val timestamp               : Long,
    val cameraPose              : Pose,
    val dimensions              : PointCloudBox,
    val planes                  : List<Plane>, // should contain all the planes that the user may place object on
    val lightEstimate           : LightEstimate,
    val yuvData                 : YuvData,
    val rawDepthData            : RawDepthData,
    val intrinsics              : CameraIntrinsics,
) {
    companion object {
        fun create(
            session: Session,
            frame: Frame,
        ): FrameData? {
            val cameraImage: Image
            val depthImage: Image
            val depthConfidenceImage: Image
            val intrinsics: CameraIntrinsics

            // Each inner catch closes the images already acquired before rethrowing, so a failure
            // on the second or third acquire does not leak the earlier ones. The outer catches
            // turn NotYetAvailableException into a silent null and any other exception into a
            // logged null.
            try {
                // access the images in the frame
                intrinsics = frame.camera.textureIntrinsics
                cameraImage = frame.acquireCameraImage()
                depthImage = try {
                    frame.acquireRawDepthImage16Bits()
                } catch (ex: Exception) {
                    cameraImage.close()
                    throw ex
                }
                depthConfidenceImage = try {
                    frame.acquireRawDepthConfidenceImage()
                } catch (ex: Exception) {
                    cameraImage.close()
                    depthImage.close()
                    throw ex
                }
            } catch (ex: NotYetAvailableException) {
                return null
            } catch (ex: Exception) {
                Log.e("FrameData", "Failed to acquire all images", ex)
                return null
            }

            try {
                // The same cap is passed to both the point conversion and the color conversion.
                val maxNumberOfPointsToRender = 50_000

                // process the image data to generate a 3D point cloud
                val points = PointCloudHelper.convertRawDepthImagesTo3dPointBuffer(
                    depthImage,
                    depthConfidenceImage,
                    intrinsics,
                    maxNumberOfPointsToRender
                )
                val imageRegionCoordinates = PointCloudHelper.getImageCoordinatesForFullTexture(frame)
                val colors = PointCloudHelper.convertImageToColorBuffer(
                    cameraImage,
                    depthImage,
                    imageRegionCoordinates,
                    maxNumberOfPointsToRender
                )

                // Only trackables whose state is TRACKING take part in the floor search below.
                val planes = session
                    .getAllTrackables(Plane::class.java)
                    // filter out the planes not being tracked
                    .filter { it.trackingState == TrackingState.TRACKING }

                // locate the floor plane (horizontal + facing upward)
                val floorPlanes = planes
                    .filter { it.type == Plane.Type.HORIZONTAL_UPWARD_FACING }

                // compute the lowest Y across all floor planes
                val lowestY = floorPlanes.minOfOrNull { it.centerPose.ty() }

                // keep only planes that are at the same level (± tolerance)
                val tolerance = 0.0381 // 1.5"
                // A floor plane is kept if its center height is within 0.0381 m of the lowest one
                // and both extents are at least 0.3048 m. For example, with centers at y = -1.20
                // and -1.18 both pass the height test (difference 0.02), while one at -1.10 fails.
                // With no floor planes, lowestY is null and the list is empty. Only this filtered
                // list is stored as planes.
                val foo = if (lowestY != null) {
                    floorPlanes.filter { plane ->
                        abs(plane.centerPose.ty() - lowestY) <= tolerance &&
                                plane.extentX >= 0.3048 && // 1 ft
                                plane.extentZ >= 0.3048 // 1 ft
                    }
                } else {
                    emptyList()
                }

                // copy the image plane data into a YuvData object so that it stays valid
                // after the call to image.close()

                val yPlaneCopy = cameraImage.planes[0].buffer.let {
                    // remaining() is read before get, which advances the buffer position, so the
                    // array holds exactly the bytes from the current position to the limit.
                    val bytes = ByteArray(it.remaining())
                    it.get(bytes)
                    bytes
                }
                val uPlaneCopy = cameraImage.planes[1].buffer.let {
                    val bytes = ByteArray(it.remaining())
                    it.get(bytes)
                    bytes
                }
                val vPlaneCopy = cameraImage.planes[2].buffer.let {
                    val bytes = ByteArray(it.remaining())
                    it.get(bytes)
                    bytes
                }

                // The chroma pixel and row strides come from plane 1 only and are stored once for
                // both U and V.
                val yuvData = YuvData(
                    yPlaneCopy,
                    uPlaneCopy,
                    vPlaneCopy,
                    cameraImage.width,
                    cameraImage.height,
                    cameraImage.planes[0].rowStride,
                    cameraImage.planes[1].pixelStride,
                    cameraImage.planes[1].rowStride
                )

                // copy the depth image into a tightly packed 16 bit buffer
                val originalDepthBuffer = depthImage.planes[0].buffer.asShortBuffer()
                // The copy is sized to the remaining shorts. put advances the position, so flip
                // sets the limit to the copied count and the position back to 0 before
                // RawDepthData receives the buffer.
                val copyOfDepthBytes = ShortBuffer.allocate(originalDepthBuffer.remaining())
                copyOfDepthBytes.put(originalDepthBuffer)
                (copyOfDepthBytes as Buffer).flip()

                val rawDepthData = RawDepthData(copyOfDepthBytes, depthImage.width, depthImage.height)

                // instantiate a new FrameData object filled with the copied data
                return FrameData(/* points = */ points,
                    /* colors = */ colors,
                    /* timestamp = */ depthImage.timestamp,
                    /* cameraPose = */ frame.camera.pose,
                    /* dimensions = */
                    PointCloudBox(),
                    /* planes = */ foo,
                    /* lightEstimate = */ frame.lightEstimate,
                    /* yuvData = */ yuvData,
                    /* rawDepthData = */ rawDepthData,
                    intrinsics
                )
            } catch (ex: Exception) {
                Log.e("FrameData", "Failed to process and copy FrameData", ex)
                return null
            } finally {
                // This runs after the return value is built and on failure alike, closing all
                // three images. The returned object stays usable only because the pixel data was
                // copied above.
                cameraImage.close()
                depthImage.close()
                depthConfidenceImage.close()
            }
        }
    }

    /**
     * Projects a camera-space point with the pinhole model, dividing by -z. It truncates to whole
     * pixels, then scales from the intrinsics' image size to the depth image size. Example: fx =
     * 500, x = 0.2, z = -1, cx = 320 gives u = 420; with an intrinsics width of 640 and a depth
     * width of 160, u becomes 105.
     */
    fun fromCameraSpaceToImageSpace(
        vector: Point3
    ): Point2 {
        val focalLength         = intrinsics.focalLength
        val principalPoint      = intrinsics.principalPoint
        val imageDimensions     = intrinsics.imageDimensions

        val focalLengthX = focalLength[0]
        val focalLengthY = focalLength[1]
        val principalPointX = principalPoint[0]
        val principalPointY = principalPoint[1]

        var u = focalLengthX * vector.x / -vector.z + principalPointX
        var v = focalLengthY * vector.y / -vector.z + principalPointY
        // toInt truncates toward zero, so 420.9 becomes 420 and -0.5 becomes 0. Scaling happens
        // after truncation, so the result can still be fractional.
        u = u.toInt().toFloat()
        v = v.toInt().toFloat()

        val intrinsicsScaledToDepthWidth = imageDimensions[0]
        val intrinsicsScaledToDepthHeight = imageDimensions[1]
        val depthWidth = rawDepthData.width.toFloat()
        val depthHeight = rawDepthData.height.toFloat()
        // A ratio below 1 shrinks coordinates when the depth image is smaller than the intrinsics'
        // image size.
        val depthScalingFactorX = depthWidth / intrinsicsScaledToDepthWidth
        val depthScalingFactorY = depthHeight / intrinsicsScaledToDepthHeight
        u *= depthScalingFactorX
        v *= depthScalingFactorY

        return Point2(u, v)
    }
}
