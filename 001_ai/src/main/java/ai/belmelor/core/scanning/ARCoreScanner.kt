/*
 * Runs an ARCore session as the renderer of a GLSurfaceView: it draws the camera feed and a live
 * point cloud and, while capture is on, turns depth frames into world-space point cloud frames and
 * hands barcode, image and object-detection work to coroutines. attachPreview installs this class
 * as the renderer. onSurfaceCreated then builds the GL renderers and calls startSession with the
 * camera texture. Each onDrawFrame updates the session, waits for tracking plus a stabilization
 * delay, and dispatches throttled frames to the background. startCapturing, pauseCapturing and
 * resetCapturing move the capture window through startCaptureTime and stopCaptureTime, which the
 * GL thread reads through isCapturing. captureScan copies the frames list, poses, feature points
 * and confirmed barcodes into a ScanResult, then clears the frames.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.toMatrix4x4
import ai.belmelor.core.files.ImageCapture
import ai.belmelor.core.files.PLYMetadata
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.barcodes.DimsBarcodeManager
import ai.belmelor.core.scanning.feature_points.FeaturePoint
import ai.belmelor.core.scanning.feature_points.FeaturePointFrame
import ai.belmelor.core.scanning.feature_points.FeaturePointManager
import ai.belmelor.core.scanning.pointclouds.Point2
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import ai.belmelor.core.scanning.poses.PoseManager
import ai.belmelor.core.scanning.poses.TimedPose
import ai.belmelor.core.scanning.renderer.CameraRenderer
import ai.belmelor.core.scanning.renderer.GeometryFrameData
import ai.belmelor.core.scanning.renderer.PointsRenderer
import ai.belmelor.core.scanning.validation.ShipmentDistancing
import ai.belmelor.core.scanning.yolo.ObjectDetectionManager
import ai.belmelor.core.shipments.models.LocationData
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.view.Surface
import android.view.WindowManager
import android.widget.Toast
import androidx.core.net.toUri
import com.belmelor.dockwareandroid.domain.scanning.FrameData
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.RecordingConfig
import com.google.ar.core.Session
import com.google.ar.core.Track
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import java.io.File
import java.io.IOException
import java.nio.FloatBuffer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.EnumSet
import java.util.Locale
import java.util.UUID
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import okio.Path.Companion.toPath

/**
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame run on the view's GL thread, while the
 * capture methods may be called from other threads. arcoreSessionMp4Path selects playback;
 * recordArcoreSessions is consulted only when that path is null; useToFDepth picks the "ToF" or
 * "ARCore" label in logs and captureScan.
 */
class ARCoreScanner(
    private val context: Context,
    private var useToFDepth: Boolean = false,
    private val arcoreSessionMp4Path: String? = null,
    private val recordArcoreSessions: Boolean = false
): GLSurfaceView.Renderer {
    companion object {
        private const val TAG = "ARCoreScanner"
        /**
         * isStabilized requires at least this long since the first TRACKING frame before points,
         * poses or background work are produced.
         */
        private const val STABILIZATION_TRACKING_DELAY_MS = 2000L // 2 seconds after visible state
        /**
         * isStabilized also requires this long since startCapturing, so each new capture waits
         * again even if tracking is already old.
         */
        private const val STABILIZATION_CAPTURE_DELAY_MS = 1000L // 1 second after capture starts
    }

    /**
     * Built only by captureScan. startedAt and finishedAt are epoch milliseconds of startCapturing
     * and pauseCapturing; finishedAt is 0 if capture was never paused after it started.
     */
    data class ScanResult(
        val frames: List<PointCloudFrame>,
        val metadata: PLYMetadata,
        val barcodes: List<BaseBarcode>,
        val allPoses: List<TimedPose>,
        val allFeaturePoints: List<FeaturePointFrame>,
        val jsonData: ScannerDataJson,
        val estimatedProgress: PoseManager.ProgressEstimate,
        val startedAt: Long,
        val finishedAt: Long
    ) {
        /**
         * captureScan always fills this with Point3.zero and a count of 1.
         */
        data class ScannerDataJson(
            val tappedPoint: Point3,
            val palletCount: Int
        )
    }

    /**
     * Hosts the transient-availability retry of startSession, the per-frame background processing
     * and the IO snapshot saves; work launched here outlives the GL frame that started it.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    internal val barcodeManager = DimsBarcodeManager()
    internal val objectDetectionManager = ObjectDetectionManager(context, scope)
    /**
     * Starts in JPG_FILES/scannerTemp; rotateCurrentScanFolderId later points it at a per-capture
     * folder named after currentScanFolderId.
     */
    internal val imageCapture = ImageCapture(context.filesDir.resolve("JPG_FILES").resolve("scannerTemp"), 330)
    /**
     * Receives a frame pose for every stabilized drawn frame and a captured pose for every
     * collectDepth call; shouldCollectDepth also refuses to collect until it holds at least one
     * frame pose.
     */
    private val poseManager = PoseManager()
    private val featurePointManager = FeaturePointManager()
    private val shipmentDistancing = ShipmentDistancing()

    /**
     * Receives the surface size in onSurfaceChanged and pushes rotation changes into the session
     * at the start of each onDrawFrame.
     */
    private var displayRotationHelper = DisplayRotationHelper(context)
    private var pointsRenderer: PointsRenderer? = null
    private var cameraRenderer: CameraRenderer? = null
    /**
     * Stays -1 until startSession receives a positive texture name.
     */
    private var currentTextureId: Int = -1
    private var attachedSurfaceView: GLSurfaceView? = null

    /**
     * Assigned only after resume succeeds, so onDrawFrame never sees a session that failed to
     * start.
     */
    private var session: Session? = null
    /**
     * Checked by shouldCollectDepth; stopSession clears it before pausing, so frames still in
     * flight stop collecting depth.
     */
    private var isSessionActive = false
    /**
     * Created at the identity pose on the first tracked frame; its pose is premultiplied onto the
     * camera pose in collectDepth. stopSession clears it so the next session places a fresh one.
     */
    private var originAnchor: Anchor? = null
    private var scanStartTime: Long = 0
    /**
     * 0 means no TRACKING frame yet in this session; set once on the first one and reset only by
     * stopSession.
     */
    private var startTrackingTime: Long = 0
    /**
     * Together with stopCaptureTime this defines isCapturing: start=1000 and stop=0 gives true;
     * pauseCapturing sets stop to the current time and isCapturing turns false.
     */
    private var startCaptureTime: Long = 0
    private var stopCaptureTime: Long = 0
    /**
     * Advanced only when shouldCollectDepth is called with setCollectionTimestamp true, so peeks
     * do not consume the interval.
     */
    private var lastDepthCollectionTime: Long = 0
    /**
     * With 330 ms, a collection at t=1000 blocks until t=1330; a frame at t=1200 is refused and
     * one at t=1400 passes.
     */
    private val depthCollectionIntervalMs: Long = 330 // Approximately 3 times per second

    // Flags to track the last processed depth timestamp to avoid duplicate point collection
    private var depthTimestamp: Long = -1
    /**
     * Records the torch state last requested; toggleFlashlight resets it to false when the camera
     * reports no flash unit.
     */
    private var flashlightOn = false
    /**
     * Exponential moving average of ARCore pixel intensity; the start value 0.4 lies between the
     * 0.25 on-threshold and the 0.55 off-threshold, so the torch is not switched until readings
     * move the average.
     */
    private var smoothedIntensity = 0.4f

    /**
     * Names both the JPG folder used by imageCapture and the SNAPSHOT_FILES subfolder that
     * captureScan writes into and cleanupSnapshotFiles deletes.
     */
    var currentScanFolderId = "scannerTemp"
        internal set

    /**
     * A synchronized list guards single calls only, so every iteration, copy or sum here locks on
     * the list itself.
     */
    internal val frames = Collections.synchronizedList(mutableListOf<PointCloudFrame>())
        /**
         * Returns a copy, so callers can iterate while other threads append or clear.
         */
        fun getFrames(): List<PointCloudFrame> = synchronized(frames) { frames.toList() }
        /**
         * Sums points over all frames under the list lock; createMetadata uses this for
         * pointCount.
         */
        fun getPointCount(): Int = synchronized(frames) { frames.sumOf { it.points.size } }

    // Lock for thread safety when accessing frame data
    private val frameInUseLock = Object()

    /**
     * Reads the manager's state value on each access, so two accesses can return different maps.
     */
    private val barcodes: Map<String, BaseBarcode>
        get() = barcodeManager.getDetectedBarcodes().value

    /**
     * Before any startCapturing both times are 0, so this is false.
     */
    val isCapturing: Boolean
        get() = startCaptureTime != 0L && stopCaptureTime == 0L

    var lastBarcode: BaseBarcode? = null
        internal set

    /**
     * Copies the values of the map current at call time into a new list.
     */
    fun getAllBarcodes(): List<BaseBarcode> {
        return synchronized(barcodes) {
            barcodes.values.toList()
        }
    }

    /**
     * Returns the manager's current map without copying.
     */
    fun getDetectedBarcodes(): Map<String, BaseBarcode> = barcodes

    fun getConfirmedBarcodes(): List<BaseBarcode> = barcodeManager.getConfirmedBarcodes()

    fun getBarcodeStatistics(): DimsBarcodeManager.BarcodeStatistics = barcodeManager.getScanStatistics()

    fun getCapturedImages(): List<File> = imageCapture.getCapturedImages()

    /**
     * Each call produces a new "session_<uuid>" id and moves image capture to the matching folder;
     * startCapturing calls it so every capture writes to its own folders.
     */
    fun rotateCurrentScanFolderId() {
        currentScanFolderId = "session_${UUID.randomUUID()}"
        imageCapture.updateParentDirectory(context.filesDir.resolve("JPG_FILES").resolve(currentScanFolderId))
    }

    /**
     * Converts the display's Surface rotation constant into degrees for image capture; any unknown
     * value is treated as 0.
     */
    private fun getCurrentOrientationDegrees(): Float {
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val rotation = display.rotation

        val currentRotationDegrees = when (rotation) {
            Surface.ROTATION_0 -> 0f
            Surface.ROTATION_90 -> 90f
            Surface.ROTATION_180 -> 180f
            Surface.ROTATION_270 -> 270f
            else -> 0f
        }

        return currentRotationDegrees
    }

    /**
     * setEGLContextClientVersion and setEGLConfigChooser must precede setRenderer, which a
     * GLSurfaceView accepts only once, so this must run once per view before it renders. It asks
     * for RGBA 8888 with a 16-bit depth buffer and no stencil, and it creates pointsRenderer,
     * which onSurfaceCreated dereferences with !!.
     */
    fun attachPreview(surfaceView: GLSurfaceView) {
        attachedSurfaceView = surfaceView
        try {
            surfaceView.setEGLContextClientVersion(2)
            surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            surfaceView.setPreserveEGLContextOnPause(true)
            pointsRenderer = PointsRenderer()
            surfaceView.setRenderer(this)
            surfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        } catch (e: Exception) {
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "Failed to setup camera preview: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Reads only the first pending GL error flag and turns it into an exception with the code in
     * hex, for example GL_INVALID_ENUM becomes "0x500".
     */
    private fun checkGLError(operation: String) {
        var error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            val errorMsg = "OpenGL error during $operation: 0x${error.toString(16)}"
            throw RuntimeException(errorMsg)
        }
    }

    /**
     * Runs on the GL thread from onSurfaceCreated, or on the scope's Default thread when a
     * transient availability check is retried. It clears frames, checks availability, replaces any
     * previous session, configures depth, focus, planes and light estimation, resumes, then
     * optionally switches to playback or starts recording. Each failure is reported as a Toast
     * only when the context is an Activity.
     */
    fun startSession(textureId: Int) {
        // GL texture names are positive, so 0 or a negative value means no camera texture exists
        // yet.
        if (textureId <= 0) {
            return
        }
        // Holds the new session until it is stored, so the finally block can close it if any later
        // step throws.
        var pendingSession: Session? = null
        try {
            currentTextureId = textureId

            // Always clear frames when starting a new session
            frames.clear()

            SnapshotFiles.cleanupOldTempFoldersAndZips(3)
            scanStartTime = System.currentTimeMillis()

            // check if ARCore is available
            val availability = try {
                ArCoreApk.getInstance().checkAvailability(context)
            } catch (e: Exception) {
                Log.e(TAG, "Error checking ARCore availability", e)
                // Treating a failed check as unsupported sends it to the not-supported Toast below
                // instead of into a retry.
                ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE
            }

            // A transient result means ARCore is still checking; the method retries itself every
            // 500 ms from a coroutine until the answer is final, clearing frames again on each
            // attempt.
            if (availability.isTransient) {
                // Re-try after a short delay if the check is transient
                scope.launch {
                    delay(500)
                    startSession(textureId)
                }
                return
            }

            // Supported also covers devices where ARCore is missing or outdated; those cases reach
            // the Session constructor, and its exceptions land in the catch blocks below.
            if (!availability.isSupported) {
                (context as? Activity)?.runOnUiThread {
                    Toast.makeText(context, "ARCore is not supported on this device", Toast.LENGTH_LONG).show()
                }
                return
            }

            // ARCore is supported, prefer a camera config that uses the depth sensor
            if (this.session != null) stopSession()
            // Any existing session has just been stopped, which also clears frames and the origin
            // anchor.
            val session = Session(context)
            pendingSession = session

            val cameraConfigFilter = CameraConfigFilter(session)
            // Only camera configs that use a hardware depth sensor pass this filter; when none do,
            // the session keeps its default camera config.
            cameraConfigFilter.setDepthSensorUsage(EnumSet.of(CameraConfig.DepthSensorUsage.REQUIRE_AND_USE))  // Require depth
            val cameraConfigs = session.getSupportedCameraConfigs(cameraConfigFilter)
            if (cameraConfigs.isNotEmpty()) {
                session.cameraConfig = cameraConfigs[0]
            }

            // Built after the camera config is chosen and applied by the configure call below.
            val config = Config(session)

            // Configure depth mode
            config.depthMode = Config.DepthMode.AUTOMATIC

            // Configure AR features
            config.focusMode = Config.FocusMode.AUTO
            config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
            config.lightEstimationMode = Config.LightEstimationMode.AMBIENT_INTENSITY

            session.configure(config)

            // Logging only; any failure here is caught so it cannot stop the session from
            // starting.
            try {
                val configFilter = com.google.ar.core.CameraConfigFilter(session)
                val availableConfigs = session.getSupportedCameraConfigs(configFilter)
                Log.d(TAG, "=== ARCore Camera Configuration ===")
                Log.d(TAG, "Number of available camera configs: ${availableConfigs.size}")

                availableConfigs.forEachIndexed { index, cameraConfig ->
                    Log.d(TAG, "Config $index:")
                    Log.d(TAG, "  Camera ID: ${cameraConfig.cameraId}")
                    Log.d(TAG, "  Texture size: ${cameraConfig.textureSize.width}x${cameraConfig.textureSize.height}")
                    Log.d(TAG, "  Image size: ${cameraConfig.imageSize.width}x${cameraConfig.imageSize.height}")
                    Log.d(TAG, "  FPS range: ${cameraConfig.fpsRange}")
                    Log.d(TAG, "  Depth sensor usage: ${cameraConfig.depthSensorUsage}")

                    // Configs whose camera id is "2" are flagged in the log.
                    if (cameraConfig.cameraId == "2") {
                        Log.w(TAG, "  \u26a0\ufe0f WARNING: This config uses ToF camera ID 2!")
                    }
                }

                // Log the currently active camera config
                val activeConfig = session.cameraConfig
                Log.d(TAG, "=== Active ARCore Camera Config ===")
                Log.d(TAG, "Active Camera ID: ${activeConfig.cameraId}")
                Log.d(TAG, "Active Depth sensor usage: ${activeConfig.depthSensorUsage}")

                // Explicitly warn if ARCore will use camera ID 2
                if (activeConfig.cameraId == "2") {
                    // Logged at error level so the active camera choice stands out in the log.
                    Log.e(TAG, "\u26a0\ufe0f\u26a0\ufe0f\u26a0\ufe0f ARCore IS USING ToF CAMERA ID 2! This will conflict with Camera2! \u26a0\ufe0f\u26a0\ufe0f\u26a0\ufe0f")
                } else {
                    Log.d(TAG, "\u2713 ARCore is NOT using ToF camera ID 2")
                }

                Log.d(TAG, "Depth mode: ${config.depthMode}")
            } catch (e: Exception) {
                Log.e(TAG, "Error logging camera config", e)
            }

            // Connect the camera to the session
            session.setCameraTextureName(textureId)
            configureDisplayGeometry()

            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val rotation = display.rotation
            // Image capture uses the display rotation at session start; updateOrientation
            // refreshes it on later rotation.
            imageCapture.setOrientation(getCurrentOrientationDegrees().toInt())

            // The session is stored only after resume succeeds, and the finally block closes it
            // only when it differs from this.session, so this assignment keeps it open.
            session.resume()
            isSessionActive = true
            this.session = session

            // Replay a recorded session when an MP4 path is given; an empty path does neither replay nor record
            if (arcoreSessionMp4Path != null) {
                // Playback needs the session paused while the dataset URI is set, hence the pause,
                // set, resume sequence; an empty path leaves the live camera running and starts no
                // recording.
                if (arcoreSessionMp4Path.isNotEmpty()) {
                    // pause the session before switching it to playback
                    session.pause()

                    // Load playback data and resume session to read from mp4
                    val mp4File = File(arcoreSessionMp4Path)
                    session.setPlaybackDatasetUri(mp4File.toUri())
                    Log.d(TAG, "recording file replay URI: ${mp4File.toUri()}")
                    session.resume()
                }
            } else {
                // Recording happens only when no playback path was given at all.
                if (recordArcoreSessions){
                    // Start recording in MP4 format to app files directory
                    val recordingDir = File(context.filesDir, "ARCORE_SESSION_FILES")
                    recordingDir.mkdirs()

                    // Month-day-year and hour:minute:second from local time, so two sessions
                    // started in the same second would share a file name.
                    val dateFormatter = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss")
                    val mp4File = File(recordingDir, "${LocalDateTime.now().format(dateFormatter)}.mp4")
                    val id = UUID.randomUUID()
                    val timestampsTrack =
                        Track(session).setId(id).setMimeType("application/timestamp")
                    // With auto-stop on pause, pausing the session ends the recording.
                    val recordingConfig = RecordingConfig(session)
                        .setMp4DatasetUri(mp4File.toUri())
                        .setAutoStopOnPause(true)
                        .addTrack(timestampsTrack)
                    session.startRecording(recordingConfig)

                    Log.d(TAG, "Recording session to file: ${mp4File.toUri()}")
                }
            }
        } catch (e: UnavailableUserDeclinedInstallationException) {
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "ARCore installation required for scanning", Toast.LENGTH_LONG).show()
            }
        } catch (e: UnavailableApkTooOldException) {
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "Please update ARCore from Google Play Store", Toast.LENGTH_LONG).show()
            }
        } catch (e: UnavailableDeviceNotCompatibleException) {
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "This device does not support AR", Toast.LENGTH_LONG).show()
            }
        } catch (e: CameraNotAvailableException) {
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "Camera is not available. Please check permissions.", Toast.LENGTH_LONG).show()
            }
        } catch (e: SecurityException) {
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "Camera permission required for AR scanning", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "Failed to start AR session: ${e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                Log.d(TAG, "Failed to start AR session: $e")
            }
        } finally {
            // When the new session was never stored, for example because resume threw, it is
            // closed here; early returns before construction leave pendingSession null and nothing
            // is closed.
            pendingSession?.let { if (it !== this.session) it.close() }
        }
    }


    /**
     * Clears the flags first so the GL thread stops collecting, then pauses and stops recording,
     * then closes; errors from the session are swallowed so that teardown always reaches the null
     * assignment and the frame clear.
     */
    fun stopSession() {
        isSessionActive = false

        // Resetting these makes the next session wait for new tracking and the full stabilization
        // delay, and place a new origin anchor.
        startTrackingTime = 0
        originAnchor = null

        try {
            session?.pause()
            session?.stopRecording()
        } catch (e: Exception) {
        }

        try {
            session?.close()
        } catch (e: Exception) {
        }

        // With session null, onDrawFrame returns at its first line.
        this.session = null
        frames.clear()
    }

    /**
     * Makes isCapturing true, gives the capture a fresh folder id, clears barcodes and resets
     * image capture; frames, poses and feature points are kept, and resetCapturing is what clears
     * them.
     */
    fun startCapturing() {
        startCaptureTime = System.currentTimeMillis()
        stopCaptureTime = 0
        rotateCurrentScanFolderId()
        Log.d(TAG, "Started capturing with folder ID: $currentScanFolderId")
        barcodeManager.clearBarcodes()
        imageCapture.reset()
        Log.d(TAG, "Started capturing (mode: ${if (useToFDepth) "ToF" else "ARCore"}), stabilization required")
    }

    /**
     * isCapturing turns false while frames and poses stay available for captureScan.
     */
    fun pauseCapturing() {
        stopCaptureTime = System.currentTimeMillis()
        Log.d(TAG, "Paused capturing")
    }

    /**
     * Pauses first so the GL thread stops producing new frames, then clears the pose, feature
     * point, renderer and frame state.
     */
    fun resetCapturing() {
        pauseCapturing()
        // Reset frame tracking variables
        depthTimestamp = -1
        // depthTimestamp -1 makes the next depth frame count as new; interval 0 lets the next
        // eligible frame collect at once.
        lastDepthCollectionTime = 0

        poseManager.reset()
        featurePointManager.reset()
        pointsRenderer?.clearFrames()
        // Cleared under the list lock, so it cannot interleave with getFrames or getPointCount.
        synchronized(frames) {
            Log.d(TAG, "Clearing ${frames.size} frames for scan folder: $currentScanFolderId")
            frames.clear()
        }
        Log.d(TAG, "Reset capturing")
    }

    /**
     * Check if enough time has passed since last depth collection to avoid collecting too frequently
     */
    private fun shouldCollectDepth(cameraPose: Pose, setCollectionTimestamp: Boolean = true, logStatuses: Boolean = false): Boolean {
        // Checks run in order: session and capture active, then interval elapsed, then at least
        // one frame pose. onDrawFrame peeks twice with setCollectionTimestamp false and claims the
        // slot once with true, so only the claiming call starts a new interval.
        if (!isSessionActive || !isCapturing) {
            if (logStatuses) {
                Log.d(TAG, "Not collecting because either is not true: isSessionActive $isSessionActive | isCapturing $isCapturing")
            }
            return false
        }

        val currentTime = System.currentTimeMillis()
        val timeSinceLastCollection = currentTime - lastDepthCollectionTime

        if (timeSinceLastCollection < depthCollectionIntervalMs) {
            if (logStatuses) {
                Log.d(TAG, "Not collecting because interval has not passed")
            }
            return false
        }

        // With no frame poses yet, it seeds one from this camera pose and refuses, so collection
        // starts on a later call.
        if (poseManager.getFramePoses().isEmpty()) {
            poseManager.addFramePose(cameraPose.toMatrix4x4())
            if (logStatuses){
                Log.d(TAG, "Not collecting because pose manager has no poses")
            }

            return false
        }

        if (setCollectionTimestamp) {
            lastDepthCollectionTime = currentTime
        }

        return true
    }

    /**
     * Both delays must have passed; abs makes the result independent of which time is larger. When
     * capture never started, startCaptureTime is 0, so the capture term equals the current time
     * and only the tracking delay applies.
     */
    private fun isStabilized(): Boolean {
        if (startTrackingTime == 0L) return false

        val currentTime = System.currentTimeMillis()
        val timeSinceVisible = abs(startTrackingTime - currentTime)
        val timeSinceCapturing = abs(startCaptureTime - currentTime)

        // Example: tracking from t=0 and capture from t=1500; at t=2200 the capture term is 700 <
        // 1000, so false; from t=2500 both hold.
        return timeSinceVisible >= STABILIZATION_TRACKING_DELAY_MS &&
                timeSinceCapturing >= STABILIZATION_CAPTURE_DELAY_MS
    }

    /**
     * Returns seconds for display; before any capture it returns the full tracking delay, 2.0.
     */
    fun getStabilizationTimeRemaining(): Float {
        if (startCaptureTime == 0L) return STABILIZATION_TRACKING_DELAY_MS / 1000f

        val currentTime = System.currentTimeMillis()
        val timeSinceVisible = currentTime - startTrackingTime
        val timeSinceCapture = currentTime - startCaptureTime

        // The larger of the two remaining times wins: tracking started 500 ms ago and capture 200
        // ms ago gives max(1500, 800) = 1500 ms, that is 1.5.
        val timeRemaining = maxOf(
            STABILIZATION_TRACKING_DELAY_MS - timeSinceVisible,
            STABILIZATION_CAPTURE_DELAY_MS - timeSinceCapture
        )

        // Once both delays have passed the difference is negative, and it is clamped to 0.
        return (timeRemaining / 1000f).coerceAtLeast(0f)
    }

    /**
     * Called only from onDrawFrame, after at least one of the throttles has passed for a frame
     * with new depth.
     */
    private fun processFrameDataAsync(
        frameData: FrameData,
        shouldDetectBarcodes: Boolean,
        shouldCaptureImages: Boolean,
        shouldCollectDepth: Boolean,
        shouldDetectObjects: Boolean
    ) {
        val timestamp = frameData.timestamp
        Log.d(TAG, "processFrameDataAsync started: timestamp=$timestamp, shouldDetect=$shouldDetectBarcodes, shouldCapture=$shouldCaptureImages, shouldCollect=$shouldCollectDepth")
        // Read here on the GL thread, where the anchor is created and cleared, so the background
        // work uses the origin pose as of this frame; before an anchor exists the identity pose is
        // used.
        val originPose = originAnchor?.pose ?: Pose.IDENTITY

        scope.launch(Dispatchers.Default) {
            processFrameDataInBackground(
                timestamp,
                shouldDetectBarcodes,
                frameData,
                shouldDetectObjects,
                shouldCaptureImages,
                shouldCollectDepth,
                this@ARCoreScanner,
                originPose
            )
        }
    }

    /**
     * Expects points as 4 floats per point (camera-space x, y, z and confidence) and colors as 3
     * floats per point. It records the camera pose, feeds raw points to shipmentDistancing,
     * transforms them into origin-adjusted world space, and hands the resulting list to an IO
     * save. It does nothing while not capturing; errors are logged and not rethrown.
     */
    internal fun collectDepth(
        pointsBuffer: FloatBuffer,
        colorsBuffer: FloatBuffer,
        depthImageShape: RawDepthData.Shape?,
        cameraCoordsToDepthImageCoords: (Point3) -> Point2,
        cameraPose: Pose,
        planes: List<Plane>,
        lightEstimate: LightEstimate,
        originPose: Pose,
        fps: Map<Int, FeaturePoint>,
    ) {
        if (!isCapturing) return

        try {
            // Get camera's transformation matrix
            val cameraPoseMatrix = FloatArray(16)
            cameraPose.toMatrix(cameraPoseMatrix, 0)
            // The captured pose is recorded before the buffers are checked, so a call with empty
            // buffers still adds one.
            poseManager.addCapturedPose(cameraPose.toMatrix4x4())
            val originPoseMatrix = FloatArray(16)
            originPose.toMatrix(originPoseMatrix, 0)

            // Combine origin and camera poses
            val combinedMatrix = FloatArray(16)
            // multiplyMM gives origin × camera, so a point goes first from camera to world space
            // and then through the anchor pose; with the identity origin this is the camera pose
            // itself.
            Matrix.multiplyMM(combinedMatrix, 0, originPoseMatrix, 0, cameraPoseMatrix, 0)

            // Rewinding reads from the start even if earlier readers advanced the buffer
            // positions.
            pointsBuffer.rewind()
            colorsBuffer.rewind()

            // Check if we have enough data in the buffers
            val pointsCount = pointsBuffer.remaining() / 4 // x,y,z,confidence = 4 floats per point
            val colorsCount = colorsBuffer.remaining() / 3 // r,g,b = 3 floats per color
            // Buffers of unequal length are cut to the shorter: 400 point floats (100 points) and
            // 297 color floats (99 colors) give 99 points, and the extra floats are ignored.
            val numPoints = minOf(pointsCount, colorsCount)

            if (numPoints <= 0) {
                Log.w(TAG, "Empty buffers passed to depth processor.")
                return
            }

            // With no shape, shipmentDistancing keeps the frame config it had before.
            if (depthImageShape != null) {
                shipmentDistancing.setFrameConfig(depthImageShape, cameraCoordsToDepthImageCoords)
            }
            // Sized up front, so adding numPoints entries does not reallocate.
            val points = ArrayList<PointCloudVertex>(numPoints)

            // Pre-extract matrix components for performance
            val m00 = combinedMatrix[0]; val m10 = combinedMatrix[1]; val m20 = combinedMatrix[2]
            // android.opengl.Matrix is column-major, so row r, column c sits at index 4*c + r;
            // indices 12 to 14 hold the translation. The bottom row is not read because the
            // product of two rigid poses keeps it 0, 0, 0, 1.
            val m01 = combinedMatrix[4]; val m11 = combinedMatrix[5]; val m21 = combinedMatrix[6]
            val m02 = combinedMatrix[8]; val m12 = combinedMatrix[9]; val m22 = combinedMatrix[10]
            val m03 = combinedMatrix[12]; val m13 = combinedMatrix[13]; val m23 = combinedMatrix[14]

            // Iterate using buffers directly, avoiding extra array copies
            for (i in 0 until numPoints) {
                // Read from buffers sequentially (advances position automatically)
                val x = pointsBuffer.get()
                val y = pointsBuffer.get()
                val z = pointsBuffer.get()
                val confidence = pointsBuffer.get() // Read confidence

                val r = colorsBuffer.get()
                val g = colorsBuffer.get()
                val b = colorsBuffer.get()

                // Feed the camera-space point to ShipmentDistancing
                val point = Point3(x, y, z)
                // The camera-space point and its confidence go in before the world transform.
                shipmentDistancing.processFramePoint(point, confidence)

                // Transform point to world coordinates using combined matrix
                val worldX = m00 * x + m01 * y + m02 * z + m03
                // Example: identity rotation with translation (1, 0, 2) maps point (0.5, 0, -1) to
                // world (1.5, 0, 1).
                val worldY = m10 * x + m11 * y + m12 * z + m13
                val worldZ = m20 * x + m21 * y + m22 * z + m23

                // Color and confidence are copied unchanged from the buffers.
                points.add(PointCloudVertex(worldX, worldY, worldZ, r, g, b, confidence))
            }

            // After processing all points for this frame:
            shipmentDistancing.updateDistanceWarningUsingFrame(frames.size)

            // --- Snapshot capture logic: right after processing frame points ---
            if (isCapturing) {
                val timestamp = System.currentTimeMillis()
                // The list is created fresh in this call and not touched after this, so the IO
                // coroutine is its only user from here on.
                captureSnapshotFrame(cameraPose, originPose, points, planes, lightEstimate, timestamp, fps)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error collecting points in background", e)
        }
    }

    /**
     * Returns at once; the save runs on the IO dispatcher.
     */
    private fun captureSnapshotFrame(cameraPose: Pose, originPose: Pose, points: List<PointCloudVertex>, planes: Collection<Plane>, lightEstimate: LightEstimate, timestamp: Long, fps: Map<Int, FeaturePoint>) {
        Log.d(TAG, "captureSnapshotFrame called with ${points.size} points")
        // The GL and Default threads are not blocked while the save runs on the IO dispatcher.
        scope.launch(Dispatchers.IO) {
            saveSnapshotFrame(points, cameraPose, originPose, planes, lightEstimate, timestamp, fps, this@ARCoreScanner)
        }
    }

    /**
     * pointCount comes from the frames present at call time and palletCount is fixed at 1;
     * captureScan passes no arguments, so dimensions, weight and location stay null.
     */
    private fun createMetadata(dims: Point3? = null, weight: Float? = null, location: LocationData? = null): PLYMetadata {
        val pointCount = getPointCount()
        val barcodes = getConfirmedBarcodes()

        return PLYMetadata(
            pointCount = pointCount,
            weightKg = weight,
            palletCount = 1,
            dimsCm = dims,
            location = location,
            barcodes = barcodes
        )
    }

    /**
     * Order matters: frames are copied and the metadata built before the clear, because
     * createMetadata counts points from the live frames list and would report 0 afterwards. Poses
     * and feature points are exported but not reset here, and finishedAt is 0 if pauseCapturing
     * was not called.
     */
    suspend fun captureScan(): ScanResult = withContext(Dispatchers.IO) {
        // The copy is taken under the list lock, so it cannot include a half-finished clear.
        val framesSnapshot = synchronized(frames) {
            frames.toList() // Copy the current frame list
        }

        val allPoints = framesSnapshot.flatMap { it.points }

        val metadata = createMetadata()
        // Confirmed barcodes are read separately from the metadata, so a barcode confirmed between
        // the two reads could appear in only one of them.
        val barcodesSnapshot = getConfirmedBarcodes()

        // Clear scan data after capture
        synchronized(frames) {
            // The clear also runs under the list lock.
            Log.d(TAG, "Clearing ${frames.size} frames for scan folder: $currentScanFolderId")
            frames.clear()
        }

        // Export poses as CSV for ARCore scans
        val baseDir = context.filesDir.absolutePath.toPath() / "SNAPSHOT_FILES"
        // Written as filesDir/SNAPSHOT_FILES/session_<uuid>/arcore_poses.csv, using the folder id
        // from the latest startCapturing.
        val csvPath = baseDir / currentScanFolderId / "arcore_poses.csv"
        poseManager.exportFrameChangePosesAsCsv(csvPath)
        // The feature points go to feature_points.json in that same folder.
        val featurePointJsonPath = baseDir / currentScanFolderId / "feature_points.json"
        featurePointManager.exportFeaturePointFramesAsJson(featurePointJsonPath)

        val captureType = if (useToFDepth) "ToF" else "ARCore"
        Log.d(TAG, "Captured $captureType scan: ${framesSnapshot.size} frames, ${allPoints.size} points, ${poseManager.getFramePoses().size} poses")

        // allPoses and allFeaturePoints hold everything recorded since the last resetCapturing,
        // which can include frames from before capture started.
        ScanResult(
            frames = framesSnapshot,
            metadata = metadata,
            barcodes = barcodesSnapshot,
            allPoses = poseManager.getFramePoses(),
            allFeaturePoints = featurePointManager.getFrames(),
            jsonData = ScanResult.ScannerDataJson(Point3.zero, 1),
            estimatedProgress = estimatedProgress.value,
            startedAt = startCaptureTime,
            finishedAt = stopCaptureTime
        )
    }

    /**
     * Call after a display rotation: it refreshes the image capture orientation and the session
     * display geometry, then posts a layout and render request to the view's UI thread.
     */
    fun updateOrientation() {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val rotation = display.rotation

        imageCapture.setOrientation(getCurrentOrientationDegrees().toInt())
        // Works only when a session exists; configureDisplayGeometry is a no-op otherwise.
        configureDisplayGeometry()

        // Force a surface redraw to ensure proper rendering in both orientations
        val displaySize = Point()
        display.getSize(displaySize)

        // post queues the block on the view's UI thread, so this method can be called from any
        // thread.
        attachedSurfaceView?.post {
            // Request layout to force full redraw
            attachedSurfaceView?.requestLayout()
            // Request render immediately
            attachedSurfaceView?.requestRender()
        }
    }

    /**
     * Passes the current rotation and display size to ARCore; with no session the safe call does
     * nothing, and any exception is ignored.
     */
    private fun configureDisplayGeometry() {
        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val rotation = display.rotation
            val size = Point()
            display.getSize(size)
            // Ensure ARCore knows how our viewport is laid out
            session?.setDisplayGeometry(rotation, size.x, size.y)
        } catch (e: Exception) { /* ignore if session not ready */ }
    }

    /**
     * Runs once per stabilized frame with data. Darker readings use alpha 0.2 and brighter ones
     * 0.02, so the average falls fast and rises slowly: smoothed 0.4 with a reading of 0.1 becomes
     * 0.2*0.1 + 0.8*0.4 = 0.34. The torch turns on below 0.25 and off above 0.55; the gap keeps it
     * from flickering.
     */
    fun configureFlashlight(frameData: FrameData) {
        val pixelIntensity = frameData.lightEstimate.pixelIntensity
        val alpha = if (pixelIntensity < smoothedIntensity) {
            0.2f
        } else {
            0.02f
        }
        // Exponential Moving Average
        smoothedIntensity = alpha * pixelIntensity + (1 - alpha) * smoothedIntensity

        if (!flashlightOn && smoothedIntensity < 0.25) {
            toggleFlashlight(true)
        } else if (flashlightOn && smoothedIntensity > 0.55) {
            toggleFlashlight(false)
        }
        Log.d(TAG, "pixelIntensity: $pixelIntensity, smoothedIntensity: $smoothedIntensity")
    }

    /**
     * Does nothing without a session. The flash is checked on the camera ARCore is using, and any
     * lookup failure counts as no flash. When a flash exists the session is reconfigured with
     * TORCH or OFF; otherwise flashlightOn is reset to false.
     */
    fun toggleFlashlight(on: Boolean) {
        session?.let {
            flashlightOn = on
            val hasFlash = runCatching {
                val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraCharacteristics = cameraManager.getCameraCharacteristics(it.cameraConfig.cameraId)
                cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
            }.getOrNull() ?: false
            if (hasFlash) {
                val config = it.config
                config.flashMode = if (on) Config.FlashMode.TORCH else Config.FlashMode.OFF
                it.configure(config)
            } else {
                flashlightOn = false
            }
        }
    }

    /**
     * GLSurfaceView.Renderer Implementation
     */

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Set an initial dark gray color to prevent white flash
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f)
        
        // GL objects must be created with the context current, so both renderers are built here;
        // pointsRenderer must already exist from attachPreview.
        try {
            cameraRenderer = CameraRenderer()
            cameraRenderer!!.createOnGlThread()

            // Ensure points renderer is also created
            pointsRenderer!!.createOnGlThread(context)

            // A missing camera renderer or texture is turned into an exception, so startSession
            // never receives -1 from here.
            val textureId = cameraRenderer?.getTextureId() ?: -1
            if (textureId == -1){
                throw RuntimeException("Failed to create camera texture")
            }
            // The session starts on the GL thread each time a surface is created, and startSession
            // stops any previous session first.
            startSession(textureId)
        } catch (e: IOException) {
            Log.e(TAG, "Failed to read an asset file", e)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize renderer and ARCore session", e)
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "Failed to initialize camera preview: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The helper receives the new size so the next onDrawFrame can update the session
        // geometry.
        displayRotationHelper.onSurfaceChanged(width, height)
        GLES20.glViewport(0, 0, width, height)
        cameraRenderer?.updateViewport(width, height)
    }

    /**
     * Holds frameInUseLock for the whole frame. The pipeline is: update the session, place the
     * origin anchor, wait for tracking, draw the camera, wait for stabilization, record pose and
     * feature points, refresh and draw the point cloud, adjust the flashlight, then dispatch
     * background work for new depth while capturing. Any Throwable is logged, so one bad frame
     * does not stop rendering.
     */
    override fun onDrawFrame(gl: GL10?) {
        // Ensure the surface texture is always updated and frames are drawn
        val localSession = session ?: return

        synchronized(frameInUseLock) {
            // Applies pending rotation or size changes before update, so this frame uses the
            // current geometry.
            displayRotationHelper.updateSessionIfNeeded(localSession)

            try {
                // The texture name is set every frame; if the camera renderer is missing, 0 is
                // passed.
                localSession.setCameraTextureNames(intArrayOf(cameraRenderer?.getTextureId() ?: 0))
                // The session captured in localSession is used throughout, so stopSession clearing
                // the field does not change it mid-frame.
                val frame = localSession.update()
                val camera = frame.camera

                // Place origin anchor once when tracking
                if (originAnchor == null && camera.trackingState == TrackingState.TRACKING) {
                    // The anchor fixes the world origin at the first tracked pose; its pose is
                    // re-read per dispatched frame, so later ARCore adjustments reach the
                    // collected points.
                    originAnchor = localSession.createAnchor(Pose.IDENTITY)
                    Log.d(TAG, "Tracking / placed origin anchor")
                }

                // Log stabilization progress while capturing
                if (!isStabilized() && startCaptureTime != 0L) {
                    // Logged every frame until both delays have passed, once capture has started.
                    val remaining = getStabilizationTimeRemaining()
                    Log.d(TAG, "ARCore stabilizing... ${String.format(locale = Locale.US, "%.1f", remaining)}s remaining")
                }

                // Early return if not in visible state
                if (camera.trackingState != TrackingState.TRACKING) {
                    // While tracking is not established, the camera background is not drawn
                    // either.
                    return
                }

                // Starts the tracking stabilization clock; losing tracking later does not reset
                // it.
                if (startTrackingTime == 0L){
                    startTrackingTime = System.currentTimeMillis()
                    Log.d(TAG, "ARCore camera feed initialized (tracking state: TRACKING)")
                }

                // Always render the camera background and update the surface
                // This ensures the surface is continuously updated and appears at proper resolution
                val textureSize = localSession.cameraConfig.textureSize
                cameraRenderer?.draw(frame, textureSize.width, textureSize.height)

                // We've got preview started, now check if we should continue with the rest of processing
                if (!isStabilized()) {
                    // Before stabilization only the camera feed is shown: no poses, points or
                    // flashlight changes.
                    return
                }

                val cameraPose = camera.pose
                // A peek that does not claim the interval; it decides whether FrameData includes
                // depth, and the camera image is requested only while capturing and when some
                // consumer wants it.
                val shouldCaptureDepth = shouldCollectDepth(cameraPose, false)
                val getCameraImage = isCapturing && (barcodeManager.shouldDetect() || imageCapture.shouldCapture() || objectDetectionManager.shouldDetect())
                val frameData = FrameData.create(localSession, frame, shouldCaptureDepth, getCameraImage, true)
                // Pose and feature points are recorded for every stabilized frame, whether or not
                // capture is on and whether or not depth was collected.
                frameData?.cameraPose?.let { poseManager.addFramePose(it.toMatrix4x4()) }
                frameData?.featurePoints?.let { featurePointManager.addFeaturePoints(it.values.toList()) }

                // Handle point cloud rendering and data collection
                var isNewDepth = false
                // A second peek; isNewDepth is true only when the depth timestamp changed since
                // the last frame that passed this check.
                if (frameData != null && shouldCollectDepth(frameData.cameraPose, false)) {
                    isNewDepth = frameData.timestamp != depthTimestamp
                    if (isNewDepth){
                        depthTimestamp = frameData.timestamp
                    }

                    frameData.points?.rewind()
                    frameData.colors?.rewind()

                    // The !! expects FrameData built with depth to carry points and colors;
                    // otherwise the exception reaches the catch below and the rest of this frame
                    // is skipped.
                    val pointsCopy = FloatBuffer.allocate(frameData.points!!.remaining()).put(frameData.points)
                    // After put the position sits at the end; flip sets the limit to the copied
                    // length and the position to 0 for the renderer.
                    pointsCopy.flip()
                    // The originals are rewound again so later readers of frameData start at the
                    // beginning.
                    frameData.points?.rewind()

                    val colorsCopy = FloatBuffer.allocate(frameData.colors!!.remaining()).put(frameData.colors)
                    colorsCopy.flip()
                    frameData.colors?.rewind()

                    // The renderer gets its own copies, while frameData keeps the original buffers
                    // for the background work.
                    val frameDataCopy = GeometryFrameData(
                        points = pointsCopy,
                        colors = colorsCopy,
                        pose = frameData.cameraPose
                    )

                    // Update point cloud renderer on GL thread
                    pointsRenderer!!.update(frameDataCopy)
                }

                val projMatrix = FloatArray(16)
                // Near and far planes of 0.1 and 100 in ARCore's metre units.
                camera.getProjectionMatrix(projMatrix, 0, 0.1f, 100.0f)

                val viewMatrix = FloatArray(16)
                camera.getViewMatrix(viewMatrix, 0)

                // Drawn every stabilized frame, even when no new depth arrived.
                pointsRenderer?.draw(viewMatrix, projMatrix)

                if (frameData == null) {
                    return
                }

                // The flashlight is adjusted even while not capturing.
                configureFlashlight(frameData) // handle flashlight updating

                // Background work runs only for new depth while capturing.
                if (!isCapturing || !isNewDepth) {
                    return
                }

                val shouldDetectBarcodes = barcodeManager.shouldDetect()
                val shouldCaptureImages = imageCapture.shouldCapture()
                // This call claims the interval by setting lastDepthCollectionTime: with both
                // peeks passing at t=1400 after a collection at t=1000, the time becomes 1400 and
                // a frame at t=1420 fails the peek. Since this point is reached only after a peek
                // passed, barcode, image and object work also runs at most once per interval.
                val shouldCollectDepth = shouldCollectDepth(frameData.cameraPose)
                val shouldDetectObjects = objectDetectionManager.shouldDetect()
                Log.d(TAG, "Throttle check - shouldDetect=$shouldDetectBarcodes, shouldCapture=$shouldCaptureImages, shouldCollect=$shouldCollectDepth, shouldDetectObjects=$shouldDetectObjects")

                // When every throttle refuses, nothing is dispatched and the frame ends here.
                if (!shouldDetectBarcodes && !shouldCaptureImages && !shouldCollectDepth && !shouldDetectObjects) {
                    Log.d(TAG, "All throttles failed despite new data - closing frameData")
                    return
                }

                Log.d(TAG, "At least one throttle passed - dispatching to processFrameDataAsync")
                // The decisions are taken here on the GL thread and passed along, so the
                // background work does not re-check the throttles.
                processFrameDataAsync(frameData, shouldDetectBarcodes, shouldCaptureImages, shouldCollectDepth, shouldDetectObjects)
            } catch (t: Throwable) {
                Log.e(TAG, "Exception on the OpenGL thread", t)
            }
        }
    }

    fun observeNewBarcodes() = barcodeManager.getNewBarcode()
    fun observeDetections() = objectDetectionManager.getDetections()
    fun observeDetectorLoadFailed() = objectDetectionManager.getDetectorLoadFailed()
    fun observeDistanceWarning() = shipmentDistancing.getDistanceWarning()
    /**
     * Initialized in declaration order after poseManager, so the manager already exists;
     * captureScan reads its current value.
     */
    val estimatedProgress: StateFlow<PoseManager.ProgressEstimate> = poseManager.getEstimatedProgress()

    fun cleanupCapturedImages() {
        imageCapture.cleanup(context, 3)
    }

    /**
     * Deletes the snapshot subfolder with the given name.
     * If folderName is null, cleans up the current scan folder.
     */
    fun cleanupSnapshotFiles(folderName: String? = null) {
        // A null name targets the folder of the current capture.
        val folder = folderName ?: currentScanFolderId
        SnapshotFiles.deleteSubfolder(folder)
    }

    /**
     * Deletes the current snapshot folder and images, then resetCapturing pauses capture and
     * clears frames and trackers; currentScanFolderId keeps its value until the next
     * startCapturing.
     */
    fun cleanUpTempFiles() {
        cleanupSnapshotFiles()
        cleanupCapturedImages()
        resetCapturing()
    }
}
