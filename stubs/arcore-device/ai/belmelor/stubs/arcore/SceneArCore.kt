// Stand-in for the AR device: ARCore's per-frame objects (frame, camera, images, planes...) served from the synthetic scene.
package ai.belmelor.stubs.arcore

import android.graphics.ImageFormat
import android.media.Image
import android.util.Range
import android.util.Size
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.PointCloud
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer

/**
 * One camera frame of [scene], [elapsedMillis] into the walk. Its images are rendered as the frame is
 * made (in Session.update()), as a device's sensors have them ready before the app asks.
 */
class SceneFrame(private val scene: BoxOnFloorScene, private val elapsedMillis: Long) : Frame() {
    private val pose = scene.cameraPose(elapsedMillis)
    private val camera = SceneCamera(scene, pose)
    private val depth = scene.renderDepth(pose)
    private val yuv = scene.renderYuv(pose)

    override fun getCamera(): Camera = camera
    override fun getTimestamp(): Long = elapsedMillis * 1_000_000 + 1
    override fun getLightEstimate(): LightEstimate = SceneLightEstimate
    /**
     * Always returns an image, and close does nothing, so any number can stay open. ARCore can
     * throw NotYetAvailableException here, and it throws ResourceExhaustedException when too many
     * acquired images are left unclosed.
     */
    override fun acquireCameraImage(): Image = SceneImage(
        ImageFormat.YUV_420_888, scene.imageWidth, scene.imageHeight, getTimestamp(),
        SceneImage.plane(yuv.first, scene.imageWidth, 1),
        SceneImage.plane(yuv.second, scene.imageWidth / 2, 1),
        SceneImage.plane(yuv.third, scene.imageWidth / 2, 1),
    )
    override fun acquireRawDepthImage16Bits(): Image {
        val bytes = ByteBuffer.allocate(depth.first.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(depth.first)
        return SceneImage(ImageFormat.DEPTH16, scene.depthWidth, scene.depthHeight, getTimestamp(),
            SceneImage.plane(bytes.array(), scene.depthWidth * 2, 2))
    }
    override fun acquireRawDepthConfidenceImage(): Image =
        SceneImage(ImageFormat.Y8, scene.depthWidth, scene.depthHeight, getTimestamp(), SceneImage.plane(depth.second, scene.depthWidth, 1))
    override fun acquirePointCloud(): PointCloud = ScenePointCloud(scene.featurePoints(pose), getTimestamp())

    /** Texture and CPU image share one size and field of view here, so only the units differ between spaces. */
    override fun transformCoordinates2d(inputType: Coordinates2d, input: FloatArray, outputType: Coordinates2d, output: FloatArray) {
        for (i in 0 until input.size / 2) {
            val (nx, ny) = toNormalized(inputType, input[2 * i], input[2 * i + 1])
            val (x, y) = fromNormalized(outputType, nx, ny)
            output[2 * i] = x
            output[2 * i + 1] = y
        }
    }

    override fun transformCoordinates2d(inputType: Coordinates2d, input: FloatBuffer, outputType: Coordinates2d, output: FloatBuffer) {
        val inArray = FloatArray(input.remaining()).also { input.duplicate().get(it) }
        val outArray = FloatArray(inArray.size)
        transformCoordinates2d(inputType, inArray, outputType, outArray)
        output.duplicate().put(outArray)
    }

    /**
     * VIEW, VIEW_NORMALIZED and the other spaces fall to the else branch and pass through
     * unchanged, so view pixels are read as if they were normalized values. ARCore maps view
     * spaces through the display geometry set on the session.
     */
    private fun toNormalized(type: Coordinates2d, x: Float, y: Float) = when (type) {
        Coordinates2d.IMAGE_PIXELS, Coordinates2d.TEXTURE_TEXELS -> x / scene.imageWidth to y / scene.imageHeight
        Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> (x + 1) / 2 to (1 - y) / 2
        else -> x to y
    }

    private fun fromNormalized(type: Coordinates2d, x: Float, y: Float) = when (type) {
        Coordinates2d.IMAGE_PIXELS, Coordinates2d.TEXTURE_TEXELS -> x * scene.imageWidth to y * scene.imageHeight
        Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> x * 2 - 1 to 1 - y * 2
        else -> x to y
    }
}

class SceneCamera(private val scene: BoxOnFloorScene, private val pose: Pose) : Camera() {
    /**
     * Always TRACKING here. ARCore also reports PAUSED and STOPPED.
     */
    override fun getTrackingState() = TrackingState.TRACKING
    override fun getPose(): Pose = pose
    /**
     * Here this is the same pose as getPose. ARCore rotates this pose to match the display
     * orientation.
     */
    override fun getDisplayOrientedPose(): Pose = pose
    override fun getTextureIntrinsics(): CameraIntrinsics = SceneIntrinsics(scene)
    override fun getImageIntrinsics(): CameraIntrinsics = SceneIntrinsics(scene)
    override fun getViewMatrix(viewMatrix: FloatArray, offset: Int) = pose.inverse().toMatrix(viewMatrix, offset)
    override fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        dest.fill(0f, offset, offset + 16)
        dest[offset] = 2 * scene.focalLength / scene.imageWidth
        dest[offset + 5] = 2 * scene.focalLength / scene.imageHeight
        dest[offset + 10] = -(far + near) / (far - near)
        dest[offset + 11] = -1f
        dest[offset + 14] = -2 * far * near / (far - near)
    }
}

class SceneIntrinsics(private val scene: BoxOnFloorScene) : CameraIntrinsics() {
    override fun getFocalLength() = floatArrayOf(scene.focalLength, scene.focalLength)
    override fun getPrincipalPoint() = floatArrayOf(scene.imageWidth / 2f, scene.imageHeight / 2f)
    override fun getImageDimensions() = intArrayOf(scene.imageWidth, scene.imageHeight)
    override fun getFocalLength(dest: FloatArray, offset: Int) { focalLength.copyInto(dest, offset) }
    override fun getPrincipalPoint(dest: FloatArray, offset: Int) { principalPoint.copyInto(dest, offset) }
    override fun getImageDimensions(dest: IntArray, offset: Int) { imageDimensions.copyInto(dest, offset) }
}

/**
 * Intensity and colour correction are fixed for every frame, where ARCore estimates them from each
 * camera image.
 */
object SceneLightEstimate : LightEstimate() {
    override fun getState() = LightEstimate.State.VALID
    override fun getPixelIntensity() = 0.6f
    override fun getColorCorrection(dest: FloatArray, offset: Int) { floatArrayOf(1f, 1f, 1f, 0.6f).copyInto(dest, offset) }
}

class ScenePointCloud(private val data: Pair<FloatArray, IntArray>, private val timestamp: Long) : PointCloud() {
    override fun getPoints(): FloatBuffer = FloatBuffer.wrap(data.first)
    override fun getIds(): IntBuffer = IntBuffer.wrap(data.second)
    override fun getTimestamp() = timestamp
    override fun release() {}
    override fun close() {}
}

/** The floor, found as one large horizontal plane under the box. */
class ScenePlane(private val scene: BoxOnFloorScene) : Plane() {
    override fun getType() = Plane.Type.HORIZONTAL_UPWARD_FACING
    override fun getTrackingState() = TrackingState.TRACKING
    override fun getCenterPose(): Pose = Pose.makeTranslation(scene.boxCenterX, scene.floorY, scene.boxCenterZ)
    override fun getExtentX() = 4f
    override fun getExtentZ() = 4f
    override fun getSubsumedBy(): Plane? = null
}

class SceneAnchor(private val pose: Pose) : Anchor() {
    override fun getPose() = pose
    override fun getTrackingState() = TrackingState.TRACKING
    /**
     * A detached anchor keeps reporting TRACKING here. In ARCore, detaching makes the anchor
     * report STOPPED.
     */
    override fun detach() {}
}

/** The one camera configuration: back camera "0", depth sensor not required. */
class SceneCameraConfig(private val scene: BoxOnFloorScene) : CameraConfig() {
    override fun getCameraId() = "0"
    override fun getImageSize() = Size(scene.imageWidth, scene.imageHeight)
    override fun getTextureSize() = Size(scene.imageWidth, scene.imageHeight)
    override fun getFpsRange() = Range(30, 30)
    override fun getDepthSensorUsage() = CameraConfig.DepthSensorUsage.DO_NOT_USE
    override fun getFacingDirection() = CameraConfig.FacingDirection.BACK
}

/** An android.media.Image over plain byte arrays. */
class SceneImage(
    private val format: Int,
    private val width: Int,
    private val height: Int,
    private val timestamp: Long,
    private vararg val planes: Image.Plane,
) : Image() {
    override fun getFormat() = format
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Image.Plane> = arrayOf(*planes)
    override fun close() {}

    companion object {
        fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int): Image.Plane = object : Image.Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        }
    }
}
