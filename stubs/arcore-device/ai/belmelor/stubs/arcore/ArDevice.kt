// Stand-in for the AR device: Robolectric shadows for ARCore's session and the GL surface, driving the synthetic scene.
package ai.belmelor.stubs.arcore

import android.app.Activity
import android.content.Context
import android.opengl.GLSurfaceView
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.Trackable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLSurfaceView

/**
 * The device: which scene the camera sees, and the GL surface's renderer, which [run] drives as the
 * device's display would. Tests use it with
 * `@Config(shadows = [ShadowArCoreApk::class, ShadowSession::class, ShadowArGLSurfaceView::class], instrumentedPackages = ["com.google.ar.core"])`
 * (instrumenting ARCore turns its native calls into no-ops; the shadows answer the ones the scan uses).
 */
object ArDevice {
    @Volatile var scene = BoxOnFloorScene()
    @Volatile var renderer: GLSurfaceView.Renderer? = null
    private var surfaceCreated = false

    /**
     * Draws frames about 30 times a second for [millis] on the calling thread, as the GL thread would;
     * [afterFrame] runs after each (e.g. to idle the main looper when called from a test's main thread).
     */
    fun run(millis: Long, width: Int = 1080, height: Int = 1920, afterFrame: () -> Unit = {}) {
        val renderer = checkNotNull(renderer) { "no GLSurfaceView renderer set" }
        if (!surfaceCreated) {
            renderer.onSurfaceCreated(null, null)
            renderer.onSurfaceChanged(null, width, height)
            surfaceCreated = true
        }
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            renderer.onDrawFrame(null)
            afterFrame()
            Thread.sleep(33)
        }
    }

    /** Forgets the surface and renderer, for the next test. */
    fun reset() {
        renderer = null
        surfaceCreated = false
        scene = BoxOnFloorScene()
    }
}

/** ARCore is installed and supported. */
@Implements(value = ArCoreApk::class, isInAndroidSdk = false)
class ShadowArCoreApk {
    companion object {
        private val installed = object : ArCoreApk() {
            override fun checkAvailability(context: Context) = ArCoreApk.Availability.SUPPORTED_INSTALLED
            override fun requestInstall(activity: Activity, userRequestedInstall: Boolean) = ArCoreApk.InstallStatus.INSTALLED
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ArCoreApk = installed
    }
}

/** A session over [ArDevice.scene]: time runs from the first resume(); update() gives the frame for now. */
@Implements(value = Session::class, isInAndroidSdk = false)
class ShadowSession {
    private var startMillis = 0L
    private var config: Config? = null
    private var cameraConfig: CameraConfig? = null

    @Implementation
    protected fun __constructor__(context: Context) {}

    @Implementation
    protected fun configure(config: Config) { this.config = config }

    @Implementation
    protected fun getConfig(): Config? = config

    @Implementation
    protected fun resume() { if (startMillis == 0L) startMillis = System.currentTimeMillis() }

    @Implementation
    protected fun pause() {}

    @Implementation
    protected fun close() {}

    @Implementation
    protected fun setCameraTextureName(textureId: Int) {}

    @Implementation
    protected fun setCameraTextureNames(textureIds: IntArray) {}

    @Implementation
    protected fun setDisplayGeometry(rotation: Int, widthPx: Int, heightPx: Int) {}

    @Implementation
    protected fun getSupportedCameraConfigs(filter: CameraConfigFilter): List<CameraConfig> = listOf(SceneCameraConfig(ArDevice.scene))

    @Implementation
    protected fun getCameraConfig(): CameraConfig = cameraConfig ?: SceneCameraConfig(ArDevice.scene)

    @Implementation
    protected fun setCameraConfig(cameraConfig: CameraConfig) { this.cameraConfig = cameraConfig }

    @Implementation
    protected fun update(): Frame = SceneFrame(ArDevice.scene, System.currentTimeMillis() - startMillis)

    @Implementation
    protected fun createAnchor(pose: Pose): Anchor = SceneAnchor(pose)

    @Suppress("UNCHECKED_CAST")
    @Implementation
    protected fun <T : Trackable> getAllTrackables(filterType: Class<T>): Collection<T> =
        if (filterType == Plane::class.java) listOf(ScenePlane(ArDevice.scene) as T) else emptyList()

    @Implementation
    protected fun stopRecording() {}
}

/** The GL surface: keeps its renderer for [ArDevice.run] instead of starting a GL thread (there is no GPU). */
@Implements(GLSurfaceView::class)
class ShadowArGLSurfaceView : ShadowGLSurfaceView() {
    @Implementation
    protected fun setRenderer(renderer: GLSurfaceView.Renderer) { ArDevice.renderer = renderer }

    @Implementation
    protected fun setRenderMode(renderMode: Int) {}

    @Implementation
    protected fun requestRender() {}
}
