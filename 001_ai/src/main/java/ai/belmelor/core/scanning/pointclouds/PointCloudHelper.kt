package ai.belmelor.core.scanning.pointclouds

import ai.belmelor.core.scanning.RawDepthData
import ai.belmelor.core.scanning.images.YuvData
import android.media.Image
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Turns ARCore raw depth images into camera-space points and colours, and single image pixels into
 * world positions. Depth pixels are millimetres; 0 means no estimate and is skipped.
 */
object PointCloudHelper {

    /** Sampling step that keeps at most [maxPointCount] of the depth image's pixels. */
    private fun step(width: Int, height: Int, maxPointCount: Int) =
        maxOf(1, ceil(sqrt(width * height / maxPointCount.toDouble())).toInt())

    /**
     * Camera-space points [x, y, z, confidence] (confidence 0..1) for the sampled depth pixels,
     * using the texture intrinsics scaled to the depth image.
     */
    fun convertRawDepthImagesTo3dPointBuffer(
        depthImage: Image,
        confidenceImage: Image,
        intrinsics: CameraIntrinsics,
        maxPointCount: Int,
    ): FloatBuffer {
        val depth = depthImage.planes[0].buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val confidencePlane = confidenceImage.planes[0]
        val confidence = confidencePlane.buffer
        val width = depthImage.width
        val height = depthImage.height
        val dimensions = intrinsics.imageDimensions
        val fx = intrinsics.focalLength[0] * width / dimensions[0]
        val fy = intrinsics.focalLength[1] * height / dimensions[1]
        val cx = intrinsics.principalPoint[0] * width / dimensions[0]
        val cy = intrinsics.principalPoint[1] * height / dimensions[1]
        val step = step(width, height, maxPointCount)

        val points = FloatArray((width / step + 1) * (height / step + 1) * 4)
        var n = 0
        for (y in 0 until height step step) {
            for (x in 0 until width step step) {
                val millimeters = depth.get(y * width + x).toInt() and 0xFFFF
                if (millimeters == 0) continue
                val meters = millimeters / 1000f
                val c = confidence.get(y * confidencePlane.rowStride + x * confidencePlane.pixelStride).toInt() and 0xFF
                points[n++] = meters * (x - cx) / fx
                points[n++] = meters * (cy - y) / fy
                points[n++] = -meters
                points[n++] = c / 255f
            }
        }
        // Sized to the points found, so capacity and limit agree for callers that copy by capacity.
        return FloatBuffer.wrap(points.copyOf(n))
    }

    /**
     * Corners of the full camera texture in CPU-image pixels: (x, y) of top-left, top-right,
     * bottom-left, bottom-right.
     */
    fun getImageCoordinatesForFullTexture(frame: Frame): FloatArray {
        val imageCoordinates = FloatArray(8)
        frame.transformCoordinates2d(
            Coordinates2d.TEXTURE_NORMALIZED,
            floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f),
            Coordinates2d.IMAGE_PIXELS,
            imageCoordinates,
        )
        return imageCoordinates
    }

    /**
     * Colours [r, g, b] (0..1) from the YUV camera image for the same depth pixels, in the same
     * order, as [convertRawDepthImagesTo3dPointBuffer] returns points.
     */
    fun convertImageToColorBuffer(
        cameraImage: Image,
        depthImage: Image,
        imageRegionCoordinates: FloatArray,
        maxPointCount: Int,
    ): FloatBuffer {
        val depth = depthImage.planes[0].buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val width = depthImage.width
        val height = depthImage.height
        val minX = minOf(imageRegionCoordinates[0], imageRegionCoordinates[6])
        val maxX = maxOf(imageRegionCoordinates[0], imageRegionCoordinates[6])
        val minY = minOf(imageRegionCoordinates[1], imageRegionCoordinates[7])
        val maxY = maxOf(imageRegionCoordinates[1], imageRegionCoordinates[7])
        val (yPlane, uPlane, vPlane) = cameraImage.planes
        val step = step(width, height, maxPointCount)

        val colors = FloatArray((width / step + 1) * (height / step + 1) * 3)
        var n = 0
        for (y in 0 until height step step) {
            for (x in 0 until width step step) {
                if (depth.get(y * width + x).toInt() == 0) continue
                val px = (minX + (x + 0.5f) / width * (maxX - minX)).toInt().coerceIn(0, cameraImage.width - 1)
                val py = (minY + (y + 0.5f) / height * (maxY - minY)).toInt().coerceIn(0, cameraImage.height - 1)
                val lum = yPlane.buffer.get(py * yPlane.rowStride + px * yPlane.pixelStride).toInt() and 0xFF
                val uvIndex = (py / 2) * uPlane.rowStride + (px / 2) * uPlane.pixelStride
                val u = (uPlane.buffer.get(uvIndex).toInt() and 0xFF) - 128
                val v = (vPlane.buffer.get(uvIndex).toInt() and 0xFF) - 128
                colors[n++] = ((lum + 1.402f * v) / 255f).coerceIn(0f, 1f)
                colors[n++] = ((lum - 0.344f * u - 0.714f * v) / 255f).coerceIn(0f, 1f)
                colors[n++] = ((lum + 1.772f * u) / 255f).coerceIn(0f, 1f)
            }
        }
        return FloatBuffer.wrap(colors.copyOf(n))
    }

    /**
     * World position of the camera-image pixel (x, y), from the depth at the matching depth pixel;
     * null when that depth is missing.
     */
    fun unprojectFromBuffers(
        x: Int,
        y: Int,
        yuvData: YuvData,
        rawDepthData: RawDepthData,
        intrinsics: CameraIntrinsics,
        cameraPose: Pose,
    ): Point3? {
        val depthX = (x * rawDepthData.width / yuvData.width).coerceIn(0, rawDepthData.width - 1)
        val depthY = (y * rawDepthData.height / yuvData.height).coerceIn(0, rawDepthData.height - 1)
        val millimeters = rawDepthData.buffer[depthY * rawDepthData.width + depthX].toInt() and 0xFFFF
        if (millimeters == 0) return null
        val meters = millimeters / 1000f
        val dimensions = intrinsics.imageDimensions
        val fx = intrinsics.focalLength[0] * yuvData.width / dimensions[0]
        val fy = intrinsics.focalLength[1] * yuvData.height / dimensions[1]
        val cx = intrinsics.principalPoint[0] * yuvData.width / dimensions[0]
        val cy = intrinsics.principalPoint[1] * yuvData.height / dimensions[1]
        val world = cameraPose.transformPoint(floatArrayOf(meters * (x - cx) / fx, meters * (cy - y) / fy, -meters))
        return Point3(world[0], world[1], world[2])
    }
}
