/*
 * Runs an ARCore session behind a GLSurfaceView renderer and turns its camera frames into a scan.
 * Each frame, the GL thread draws the camera feed and a live point cloud. While capturing, it
 * hands throttled frame data to background coroutines for barcode detection, object detection,
 * image capture and depth collection in world space. Processing starts only after tracking has run
 * 2000 ms and capture 1000 ms, and depth batches are taken at most once per 330 ms. Depth batches
 * build up in a synchronized frame list, which captureScan turns into a ScanResult together with
 * poses, feature points and confirmed barcodes. Setting the renderer in attachPreview leads to
 * onSurfaceCreated, which starts the session. Callers then use startCapturing and pauseCapturing,
 * and call captureScan before stopSession, because stopSession clears the frames.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log
import ai.belmelor.core.files.ImageCapture
import ai.belmelor.core.files.PLYMetadata
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.barcodes.DimsBarcodeManager
import ai.belmelor.core.scanning.feature_points.FeaturePointManager
import ai.belmelor.core.scanning.pointclouds.Point2
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import ai.belmelor.core.common.extensions.toMatrix4x4
import ai.belmelor.core.scanning.poses.PoseManager
import ai.belmelor.core.scanning.poses.ProgressEstimate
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
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.view.Surface
import android.widget.Toast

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
import java.util.UUID

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

import okio.Path.Companion.toPath

/**
 * AR scanner that uses the ARCore camera.
 */
class ARCoreScanner(
    private val context: Context,
    private var useToFDepth: Boolean = false,
    private val arcoreSessionMp4Path: String? = null,
    private val recordArcoreSessions: Boolean = false
) : GLSurfaceView.Renderer {

    companion object {
        private const val TAG = "ARCoreScanner"

        /**
         * Measured from the first frame whose camera reports TRACKING; frames are drawn but not
         * processed until this much time has passed.
         */
        private const val STABILIZATION_TRACKING_DELAY_MS = 2000L
        /**
         * Measured from startCapturing; isStabilized needs both this delay and the tracking delay
         * to have passed.
         */
        private const val STABILIZATION_CAPTURE_DELAY_MS  = 1000L
    }

    /**
     * A SupervisorJob keeps one failing frame-processing coroutine from cancelling its siblings or
     * the scope; stopSession cancels and joins its children rather than the job itself.
     */
    private var scannerJob = SupervisorJob()
    /**
     * Shared by background frame processing, the object detection manager and the retry in
     * startSession; snapshot saving moves from here onto the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Default + scannerJob)

    private var session: Session? = null
    /**
     * Set true only after session.resume succeeds and cleared first in stopSession, so that
     * shouldCollectDepth and processFrameDataAsync stop taking new work while teardown runs.
     */
    private var isSessionActive = false

    /**
     * Created at Pose.IDENTITY on the first tracking frame; its pose at dispatch time is the
     * origin transform applied to every depth batch, and stopSession sets it back to null.
     */
    private var originAnchor: Anchor? = null

    internal val barcodeManager = DimsBarcodeManager()
    internal val objectDetectionManager = ObjectDetectionManager(context, scope)
    /**
     * Starts in the shared scannerTemp folder and is moved to a per-capture folder by
     * rotateCurrentScanFolderId; it is given a minimum interval of 330 ms.
     */
    internal val imageCapture = ImageCapture(
        context.filesDir.resolve("JPG_FILES").resolve("scannerTemp"),
        minIntervalMs = 330L
    )
    /**
     * Reads the StateFlow's value on every access, so two reads can return different maps.
     */
    private val barcodes: Map<String, BaseBarcode> get() = barcodeManager.detectedBarcodes.value
    val detectedBarcodes: Map<String, BaseBarcode> get() = barcodes

    private val poseManager          = PoseManager()
    private val featurePointManager  = FeaturePointManager()
    private val shipmentDistancing = ShipmentDistancing()

    private var displayRotationHelper = DisplayRotationHelper(context)
    private var pointsRenderer: PointsRenderer? = null
    private var cameraRenderer: CameraRenderer? = null
    /**
     * Written by startSession; onDrawFrame takes the texture name from cameraRenderer instead.
     */
    private var currentTextureId = -1
    private var attachedSurfaceView: GLSurfaceView? = null

    /**
     * Wall-clock milliseconds; 0 means the event has not happened yet, and isCapturing and the
     * stabilization checks depend on that meaning.
     */
    private var scanStartTime = 0L
    private var startTrackingTime = 0L
    private var startCaptureTime = 0L
    private var stopCaptureTime = 0L

    /**
     * Time of the last committed depth collection; resetting it to 0 lets the next eligible frame
     * pass the 330 ms interval at once.
     */
    private var lastDepthCollectionTime = 0L
    private val depthCollectionIntervalMs = 330L
    /**
     * Timestamp of the last frame treated as new depth data; -1 means none yet, so the first frame
     * always counts as new.
     */
    private var depthTimestamp = -1L

    /**
     * Registers toggleFlashlight as the callback, so mode changes on the flashlight end up in a
     * session.configure call with TORCH or OFF.
     */
    private val flashlight = Flashlight().apply {
        registerFlashModeToggle(this@ARCoreScanner::toggleFlashlight)
    }
    val flashMode: StateFlow<Flashlight.Mode> = flashlight.mode

    /**
     * Held by onDrawFrame for the whole frame and by stopSession while it pauses and closes the
     * session, so a frame never updates a session that is being closed.
     */
    private val frameInUseLock = Any()

    /**
     * The same id names the JPG folder under JPG_FILES and the SNAPSHOT_FILES subfolder used by
     * captureScan and cleanupSnapshotFiles.
     */
    var currentScanFolderId: String = "scannerTemp"
        private set

    // Collected frames
    internal val frames = Collections.synchronizedList(mutableListOf<PointCloudFrame>())

    /**
     * Has an internal setter; nothing shown here assigns it.
     */
    var lastBarcode: BaseBarcode? = null
        internal set

    /**
     * For example, with startCaptureTime 1000 and stopCaptureTime 0 this is true; after
     * pauseCapturing it is false until startCapturing sets stopCaptureTime back to 0.
     */
    val isCapturing: Boolean get() = startCaptureTime != 0L && stopCaptureTime == 0L
    /**
     * Returns a copy made under the list's lock, so callers can iterate it while background
     * coroutines keep adding frames.
     */
    fun getFrames(): List<PointCloudFrame> = synchronized(frames) { ArrayList(frames) }
    fun getPointCount(): Int = synchronized(frames) { frames.sumOf { it.points.size } }
    /**
     * Locks the map instance current at call time; a later read of barcodes can return a different
     * map.
     */
    fun getAllBarcodes() = synchronized(barcodes) { barcodes.values.toList() }
    val confirmedBarcodes get() = barcodeManager.getConfirmedBarcodes()
    val barcodeStatistics get() = barcodeManager.getScanStatistics()
    val capturedImages get() = imageCapture.capturedImages

    /**
     * Each call makes a new folder id from a random UUID and points image capture at it, so every
     * capture writes its images apart from earlier ones.
     */
    fun rotateCurrentScanFolderId() {
        currentScanFolderId = "session_${UUID.randomUUID()}"
        imageCapture.updateParentDirectory(context.filesDir.resolve("JPG_FILES").resolve(currentScanFolderId))
    }

    /**
     * Get current device orientation in degrees for image capture metadata
     */
    private fun getCurrentOrientationDegrees(): Float {
        // Maps the display rotation constant to degrees, e.g. ROTATION_90 gives 90f; any other
        // value gives 0f.
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
        return when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> 0f
            Surface.ROTATION_90 -> 90f
            Surface.ROTATION_180 -> 180f
            Surface.ROTATION_270 -> 270f
            else -> 0f
        }
    }

    /** Attach an existing GLSurfaceView for preview rendering */
    fun attachPreview(surfaceView: GLSurfaceView) {
        // The view is kept so that updateOrientation can ask it to re-layout and redraw.
        attachedSurfaceView = surfaceView
        try {
            // Requests an OpenGL ES 2.0 context with 8 bits each of red, green, blue and alpha, a
            // 16-bit depth buffer and no stencil buffer.
            surfaceView.setEGLContextClientVersion(2)
            surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            // Keeping the EGL context across pause keeps the camera texture and renderer resources
            // valid after the activity resumes.
            surfaceView.preserveEGLContextOnPause = true
            // Must exist before setRenderer, because onSurfaceCreated dereferences pointsRenderer
            // with a non-null assertion.
            pointsRenderer = PointsRenderer()
            surfaceView.setRenderer(this)
            // GLSurfaceView accepts a render mode only after setRenderer, so this line has to come
            // last; continuous mode makes onDrawFrame run every vsync and pull ARCore frames.
            surfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        } catch (e: Exception) {
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "Failed to setup camera preview: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Reads one pending GL error flag and throws with the code in hex; it reports only the first
     * error in the queue.
     */
    private fun checkGLError(operation: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw RuntimeException("OpenGL error during $operation: 0x${error.toString(16)}")
        }
    }

    /** Start the scanner session */
    fun startSession(textureId: Int) {
        // A name of 0 or below is not a usable GL texture, so the call returns without touching
        // any state.
        if (textureId <= 0) return
        try {
            // A session left from an earlier start is closed before a new one is made.
            if (this.session != null) stopSession()
            currentTextureId = textureId
            frames.clear()

            // Deletes old temporary folders and zips before the new session, passing a count of 3.
            SnapshotFiles.cleanupOldTempFoldersAndZips(3)
            scanStartTime = System.currentTimeMillis()


            // A failed availability check counts as an incapable device, so the code below shows
            // the unsupported toast.
            val availability = try {
                ArCoreApk.getInstance().checkAvailability(context)
            } catch (e: Exception) {
                Log.e(TAG, "Error checking ARCore availability", e)
                ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE
            }

            // Transient means ARCore is still checking; the call is retried on the scope every 500
            // ms until the answer becomes final.
            if (availability.isTransient) {
                scope.launch {
                    delay(500)
                    startSession(textureId)
                }
                return
            }

            if (!availability.isSupported) {
                (context as? Activity)?.runOnUiThread {
                    Toast.makeText(context, "ARCore is not supported on this device", Toast.LENGTH_LONG).show()
                }
                return
            }

            // The session is stored only after configure and resume succeed; any failure inside
            // closes it and rethrows to the outer catch blocks, which show a toast.
            this.session = Session(context).also { session ->
                try {
                    val filter = CameraConfigFilter(session)
                    // Picks the first camera config that requires and uses a depth sensor; if none
                    // qualify, the session keeps its default camera config.
                    filter.setDepthSensorUsage(EnumSet.of(CameraConfig.DepthSensorUsage.REQUIRE_AND_USE))
                    val cameraConfigs = session.getSupportedCameraConfigs(filter)
                    if (cameraConfigs.isNotEmpty()) {
                        session.cameraConfig = cameraConfigs[0]
                    }
                    // Automatic depth, autofocus, plane finding on both plane orientations and
                    // ambient intensity light estimation; onDrawFrame reads that light estimate to
                    // drive the flashlight.
                    val config = Config(session).apply {
                        depthMode = Config.DepthMode.AUTOMATIC
                        focusMode = Config.FocusMode.AUTO
                        planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                        lightEstimationMode = Config.LightEstimationMode.AMBIENT_INTENSITY
                    }                        
                    session.configure(config)

                    // Diagnostic logging only; its own catch keeps a logging failure from stopping
                    // the session start.
                    try {
                        val filter = CameraConfigFilter(session)
                        val cameraConfigs: MutableList<CameraConfig> = session.getSupportedCameraConfigs(filter)

                        Log.d(TAG, "=== ARCore Camera Configuration ===")
                        Log.d(TAG, "Number of available camera configs: ${cameraConfigs.size}")

                        cameraConfigs.forEachIndexed { index, cameraConfig ->
                            Log.d(TAG, "Config $index:")
                            Log.d(TAG, "  Camera ID: ${cameraConfig.cameraId}")
                            Log.d(TAG, "  Texture size: ${cameraConfig.textureSize.width}x${cameraConfig.textureSize.height}")
                            Log.d(TAG, "  Image size: ${cameraConfig.imageSize.width}x${cameraConfig.imageSize.height}")
                            Log.d(TAG, "  FPS range: ${cameraConfig.fpsRange}")
                            Log.d(TAG, "  Depth sensor usage: ${cameraConfig.depthSensorUsage}")

                            // Check if this config uses the ToF camera (ID 2)
                            if (cameraConfig.cameraId == "2") {
                                Log.w(TAG, "  ⚠️ WARNING: This config uses ToF camera ID 2!")
                            }
                        }

                        val currentConfig = session.cameraConfig
                        Log.d(TAG, "=== Active ARCore Camera Config ===")
                        Log.d(TAG, "Active Camera ID: ${currentConfig.cameraId}")
                        Log.d(TAG, "Active Depth sensor usage: ${currentConfig.depthSensorUsage}")

                        if (currentConfig.cameraId == "2") {
                            Log.e(TAG, "⚠️⚠️⚠️ ARCore IS USING ToF CAMERA ID 2! This will conflict with Camera2! ⚠️⚠️⚠️")
                        } else {
                            Log.d(TAG, "✓ ARCore is NOT using ToF camera ID 2")
                        }

                        Log.d(TAG, "Depth mode: ${config.depthMode}")

                    } catch (e: Exception) {
                        Log.e(TAG, "Error logging camera config", e)
                    }

                    // The texture name has to be set before resume so that ARCore writes the
                    // camera image into the texture cameraRenderer draws.
                    session.setCameraTextureName(textureId)
                    // Display geometry must match the screen before the first update, or the
                    // frame's view and projection transforms will not match the surface.
                    configureDisplayGeometry()

                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
                    val rotation = windowManager.defaultDisplay.rotation
                    // Saved as image capture metadata; updateOrientation refreshes it when the
                    // device rotates.
                    imageCapture.setOrientation(getCurrentOrientationDegrees().toInt())

                    session.resume()
                    // Set only after a successful resume, so background checks never see an active
                    // flag without a running session.
                    isSessionActive = true
                } catch (e: Exception) {
                    session.close()
                    throw e
                }
            }

            // The new session's config was built without a flash mode, so the flashlight's stored
            // mode is applied again through toggleFlashlight.
            flashlight.reapplyMode()

            val trackId = UUID.randomUUID()
            session?.let { session ->
                if(arcoreSessionMp4Path != null){
                    if (arcoreSessionMp4Path.isNotEmpty()) {
                        // The session is paused while the playback dataset is set and then
                        // resumed, so that frames come from the MP4 file instead of the camera.
                        session.pause()
                        val recordingFile = File(arcoreSessionMp4Path)
                        val recordingUri : Uri = Uri.fromFile(recordingFile)
                        session.setPlaybackDatasetUri(recordingUri)
                        Log.d(TAG, "recording file replay URI: ${recordingUri}")
                        session.resume()
                    }
                }else {
                    // Recording happens only when no playback path was given; each recording gets
                    // its own file named from the local date and time.
                    if (recordArcoreSessions) {
                        val mp4FileDirectory = File(context.filesDir, "ARCORE_SESSION_FILES");
                        mp4FileDirectory.mkdirs();
                        val formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss")
                        val filename = "${LocalDateTime.now().format(formatter)}.mp4";
                        val mp4File = File(mp4FileDirectory, filename);

                        val track =
                            Track(session)
                                .setId(trackId)
                                .setMimeType("application/timestamp");
                        val config =
                            RecordingConfig(session)
                                .setMp4DatasetUri(Uri.fromFile(mp4File))
                                .setAutoStopOnPause(true)
                                .addTrack(track)

                        session.startRecording(config);

                        Log.d(TAG, "Recording session to file: ${Uri.fromFile(mp4File)}")
                    }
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
        }
    }

    /**
     * Order matters: clearing the flag first stops new work, then runBlocking blocks the calling
     * thread until every child coroutine has finished, and only then is the session closed under
     * the frame lock.
     */
    fun stopSession() {
        isSessionActive = false
        runBlocking {
            scannerJob.cancelChildren()
            scannerJob.children.forEach { it.join() }
        }
        synchronized(frameInUseLock) {
            startTrackingTime = 0L
            originAnchor = null
            try {
                session?.pause()
                // stopRecording is reached only if pause does not throw; failures in either step
                // are logged and teardown continues.
                session?.stopRecording()
            }catch (e: Exception){
                Log.w(TAG, "Failed to pause and/or stop recording arcore session.", e)
            }
            try {
                session?.close()
            }catch (e: Exception){
                Log.w(TAG, "Failed to close arcore session.", e)
            }
            session = null
            // Frames are dropped here, so captureScan must run before stopSession to keep them.
            frames.clear()
        }
    }

    /** Start capturing points */
    fun startCapturing() {
        // This also starts the capture stabilization clock, so nothing is processed for the first
        // 1000 ms of a capture.
        startCaptureTime = System.currentTimeMillis()
        stopCaptureTime = 0L

        rotateCurrentScanFolderId()
        Log.d(TAG, "Started capturing with folder ID: $currentScanFolderId")

        // Barcodes and captured images from the previous capture are cleared, so results cover
        // only this capture.
        barcodeManager.clearBarcodes()
        imageCapture.reset()

        Log.d(TAG, "Started capturing (mode: ${if (useToFDepth) "ToF" else "ARCore"}), stabilization required")
    }

    fun pauseCapturing() {
        // Setting a stop time makes isCapturing false; collected frames stay in place for
        // captureScan.
        stopCaptureTime = System.currentTimeMillis()
        Log.d(TAG, "Paused capturing")
    }

    fun resetCapturing() {
        pauseCapturing()
        // Both depth throttles are reset, so the first new depth frame after a reset counts as new
        // and passes the interval check at once.
        depthTimestamp = -1
        lastDepthCollectionTime = 0L
        poseManager.reset()
        featurePointManager.reset()
        pointsRenderer?.clearFrames()
        synchronized(frames) {
            Log.d(TAG, "Clearing ${frames.size} frames for scan folder: $currentScanFolderId")
            frames.clear()
        }
        Log.d(TAG, "Reset capturing")
    }

    /**
     * With setCollectionTimestamp false this is a check only; onDrawFrame calls it that way twice
     * and commits the timestamp only at dispatch.
     */
    private fun shouldCollectDepth(currentPose: Pose, setCollectionTimestamp: Boolean = true, verbose: Boolean = false) : Boolean {
        if (!isSessionActive || !isCapturing) {
            if(verbose) Log.d(TAG, "Not collecting because either is not true: isSessionActive $isSessionActive | isCapturing $isCapturing")
            return false
        }

        val currentTime = System.currentTimeMillis()
        // Example: last collection at 1000 ms and now 1200 ms gives 200 < 330, so no collection;
        // at 1400 ms the gap is 400 and the check passes.
        if ((currentTime - lastDepthCollectionTime) < depthCollectionIntervalMs) {
            if(verbose) Log.d(TAG, "Not collecting because interval has not passed")
            return false
        }

        val noPoses = poseManager.framePoses.isEmpty()
        // The first eligible call seeds the pose manager with the current pose and returns false,
        // so collection starts from a later frame that already has a reference pose.
        if(noPoses){
            poseManager.addFramePose(currentPose.toMatrix4x4())
            if(verbose) Log.d(TAG, "Not collecting because pose manager has no poses")
            return false
        }

        if(!setCollectionTimestamp) return true
        lastDepthCollectionTime = currentTime
        return true
    }

    /**
     * Returns true once both the tracking and capture stabilization delays have
     * elapsed since their respective start times.
     */
    private fun isStabilized(): Boolean {
        // A start time of 0 means the camera has not reached TRACKING yet.
        if (startTrackingTime == 0L) return false
        val now = System.currentTimeMillis()
        // Before startCapturing, startCaptureTime is 0, so captureElapsed equals the current time
        // and only the tracking delay matters. Example: tracking at 5000, capture at 6500, now
        // 7200 gives 2200 and 700, so false until 7500.
        val trackingElapsed = abs(startTrackingTime - now)
        val captureElapsed  = abs(startCaptureTime  - now)
        return trackingElapsed >= STABILIZATION_TRACKING_DELAY_MS
                && captureElapsed >= STABILIZATION_CAPTURE_DELAY_MS
    }

    /**
     * Returns the remaining stabilization time in seconds, or 0f once stabilized.
     */
    fun getStabilizationTimeRemaining(): Float {
        // Before any capture it reports the full tracking delay, 2.0 s.
        if (startCaptureTime == 0L) return STABILIZATION_TRACKING_DELAY_MS.toFloat() / 1000
        val now  = System.currentTimeMillis()

        val trackingElapsed = (now - startTrackingTime)
        val captureElapsed = (now - startCaptureTime)

        // The longer of the two remaining waits wins. Example: tracking elapsed 1500 and capture
        // elapsed 200 give max(500, 800) = 800, so 0.8 s.
        val stabilizationTimeRemaining = max(
            STABILIZATION_TRACKING_DELAY_MS - trackingElapsed,
            STABILIZATION_CAPTURE_DELAY_MS - captureElapsed
        )

        // The result goes negative once both delays have passed, so it is clamped to 0.
        return (stabilizationTimeRemaining / 1000.0f).coerceAtLeast(0f)
    }

    /**
     * Each flag comes from the throttles checked in onDrawFrame; this method only schedules work
     * and returns at once, so the GL thread never waits for it.
     */
    private fun processFrameDataAsync(frameData: FrameData, shouldDetect: Boolean, shouldCapture: Boolean, shouldCollect: Boolean, shouldDetectObjects: Boolean) {
        if (!isSessionActive) return

        val frameTimestamp = frameData.timestamp

        Log.d(TAG, "processFrameDataAsync started: timestamp=$frameTimestamp, shouldDetect=$shouldDetect, shouldCapture=$shouldCapture, shouldCollect=$shouldCollect")

        // Read on the GL thread under frameInUseLock, before launching, so every task for this
        // frame uses the origin pose from dispatch time.
        val originPose = originAnchor?.pose ?: Pose.IDENTITY

        scope.launch(Dispatchers.Default) {
            // The session can stop between dispatch and start; such work is dropped.
            if(!isActive || !isSessionActive) return@launch

            try {
                // Launch all work in parallel, then join in a defined order.
                coroutineScope {
                    // Start barcode detection in the background.
                    val barcodeDeferred = if (shouldDetect && frameData.yuvData != null && frameData.rawDepthData != null) {
                        async { detectBarcode(frameTimestamp, frameData) }
                    } else null

                    // Depth processing runs concurrently with barcode detection
                    val depthDeferred = if (shouldCollect) {
                        launch {
                            collectDepthFor(frameTimestamp, frameData, originPose)
                        }
                    } else null

                    // Wait for barcode detection to complete
                    barcodeDeferred?.await()

                    // Run object detection on the camera image
                    val objectDeferred = if (shouldDetectObjects && frameData.yuvData != null && frameData.rawDepthData != null) {
                        async { detectObjects(frameData) }
                    } else null
                    objectDeferred?.await()

                    // Image capture waits for depth collection too, so it is the last step for
                    // each frame.
                    depthDeferred?.join()

                    if (shouldCapture && frameData.yuvData != null) {
                        captureImage(frameTimestamp, frameData)
                    } else if (shouldCapture) {
                        Log.d(TAG, "Skipping image capture for timestamp=$frameTimestamp (depth timestamp=$depthTimestamp)")
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error during background frame processing for timestamp $frameTimestamp", e)
            } finally {
                Log.d(TAG, "Closing FrameData for timestamp $frameTimestamp (images held during processing)")
                Log.d(TAG, "processFrameDataAsync completed for timestamp $frameTimestamp")
            }
        }
    }

    /**
     * Process a frame's point cloud data.
     *
     * @param rawDepthBuffer Points buffer containing [x, y, z, confidence] per point
     * @param rgbBytes Colors buffer containing [r, g, b] per point
     * @param frameShape Depth frame shape, or null
     * @param cameraSpaceToImageSpace Projection from camera space to image space
     * @param cameraPose Camera pose
     * @param planes List of Plane objects
     * @param lightEstimate Light estimate from frameData
     * @param originPose Pose of the origin anchor
     * @param timestamp Frame timestamp
     */
    internal fun collectDepth(
        rawDepthBuffer: FloatBuffer,
        rgbBytes: FloatBuffer,
        frameShape: RawDepthData.Shape?,
        cameraSpaceToImageSpace: (Point3) -> Point2,
        cameraPose: Pose,
        planes: List<Plane>,
        lightEstimate: LightEstimate,
        originPose: Pose,
        timestamp: Long
    ) {
        // Capture may have paused between dispatch and this point; paused batches are dropped
        // before any pose is recorded.
        if (!isCapturing) return

        try {

            // Every collected batch adds its camera pose to the pose manager, whose progress
            // estimate feeds ScanResult.
            val cameraPoseMatrix = FloatArray(16)
            cameraPose.toMatrix(cameraPoseMatrix, 0)
            poseManager.addCapturedPose(cameraPose.toMatrix4x4())

            //Transform camera pose to world coordinates
            val originPoseMatrix = FloatArray(16);
            originPose.toMatrix(originPoseMatrix, 0);
            val transformionMatrixCache = FloatArray(16);
            // World transform = origin × camera. Example: identity origin and an unrotated camera
            // at z = -1 move a camera-space point at z = -2 to world z = -3.
            Matrix.multiplyMM(transformionMatrixCache, 0, originPoseMatrix, 0, cameraPoseMatrix, 0);

            // Rewind buffer
            rawDepthBuffer.rewind()
            rgbBytes.rewind()

            // Calculate actual point count from raw buffers
            // Points buffer contains: [x1, y1, z1, c1, x2, y2, z2, c2, ...]
            val numPoints = rawDepthBuffer.remaining() / 4  // 4 floats per point
            val numColors = rgbBytes.remaining() / 3  // 3 floats per color
            val pointCount = min(numPoints, numColors)

            // An empty or color-less batch adds no frame and does not update the distance warning.
            if (pointCount <= 0) {
                Log.w(TAG, "Empty buffers passed to depth processor.")
                return
            }

            // Parse buffers on background thread
            val frameVertices = ArrayList<PointCloudVertex>(pointCount)

            //Cache loop variables
            val m00 = transformionMatrixCache[0]
            val m10 = transformionMatrixCache[1]
            val m20 = transformionMatrixCache[2]

            val m01 = transformionMatrixCache[4]
            val m11 = transformionMatrixCache[5]
            val m21 = transformionMatrixCache[6]

            val m02 = transformionMatrixCache[8]
            val m12 = transformionMatrixCache[9]
            val m22 = transformionMatrixCache[10]

            val m03 = transformionMatrixCache[12]
            val m13 = transformionMatrixCache[13]
            val m23 = transformionMatrixCache[14]

            // Frame geometry is passed on only when a shape is known; without it the distancing
            // code keeps whatever it had before.
            frameShape?.let { shipmentDistancing.setFrameConfig(it, cameraSpaceToImageSpace) }

            // Loop with both depth and color together (they're aligned)
            for (i in 0 until pointCount) {
                val x = rawDepthBuffer.get()
                val y = rawDepthBuffer.get()
                // Depth is capped at 5.0 in the buffer's own units before both distancing and
                // transformation, e.g. 7.2 becomes 5.0.
                val z = min(rawDepthBuffer.get(), 5.0f)
                val confidence = rawDepthBuffer.get()

                val r = rgbBytes.get()
                val g = rgbBytes.get()
                val b = rgbBytes.get()

                // Distancing works on camera-space points, before the world transform.
                shipmentDistancing.processFramePoint(Point3(x, y, z), confidence)

                // Transform from camera space to world space
                val worldX = m00 * x + m01 * y + m02 * z + m03
                val worldY = m10 * x + m11 * y + m12 * z + m13
                val worldZ = m20 * x + m21 * y + m22 * z + m23

                frameVertices.add(
                    PointCloudVertex(
                        x = worldX,
                        y = worldY,
                        z = worldZ,
                        r = r,
                        g = g,
                        b = b,
                        a = confidence
                    )
                )
            }

            // Called with the frame count before this batch is added, because the frame is stored
            // later on the IO dispatcher.
            shipmentDistancing.updateDistanceWarningUsingFrame(frames.size)

            // Continue with capture if still active
            if (isCapturing) {
                captureSnapshotFrame(cameraPose, originPose, frameVertices, planes, lightEstimate, timestamp)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error collecting points in background", e)
        }
    }

    /**
     * Called by the coroutine to capture the collected snapshot frame and add to available frames.
     */
    private fun captureSnapshotFrame(cameraPose: Pose, originPose: Pose, framePoints: List<PointCloudVertex>, planes: Collection<Plane>, lightEstimate: LightEstimate, timestamp: Long) {
        Log.d(TAG, "captureSnapshotFrame called with ${framePoints.size} points")

        // Runs on the IO dispatcher because it writes a snapshot file; it calls the overload whose
        // first parameter is the point list, so this is not recursion.
        scope.launch(Dispatchers.IO) {
            // Add the frame to frames and save its snapshot file to disk (CaptureSnapshotFrame.kt)
            captureSnapshotFrame(framePoints, cameraPose, originPose, planes, lightEstimate, timestamp)
        }
    }

    private fun createMetadata(dims: Point3? = null, weight: Float? = null, location: LocationData? = null): PLYMetadata {
        // The vertex total is summed under the list's lock, so it counts a single state of the
        // frames.
        val totalVertices = synchronized(frames) { frames.sumOf { it.points.size } }
        val confirmedBarcodesCopy = confirmedBarcodes

        return PLYMetadata(
            vertexCount = totalVertices,
            weight = weight,
            palletCount = 1,
            dimensions = dims,
            location = location,
            barcodes = confirmedBarcodesCopy
        )
    }

    /** Build a [ScanResult] from the collected frames and export the feature points */
    suspend fun captureScan(): ScanResult {
        // Frames are copied, turned into metadata and then cleared, in that order; metadata must
        // come before the clear because createMetadata counts the live frames.
        return withContext(Dispatchers.IO) {
            // Snapshot the frames in a thread-safe way
            val capturedFrames = synchronized(frames) {
                frames.toList()
            }

            val pointCloud = capturedFrames.flatMap { it.points }

            val metadata = createMetadata()
            val confirmedBarcodesCopy = confirmedBarcodes

            // After this, a second captureScan without new frames returns an empty frame list.
            synchronized(frames) {
                Log.d(TAG, "Clearing ${frames.size} frames for scan folder: $currentScanFolderId")
                frames.clear()
            }

            // The feature points go to SNAPSHOT_FILES/<currentScanFolderId>/feature_points.json,
            // beside that capture's snapshot files.
            val featurePointsFilePath =
                context.filesDir.absolutePath.toPath().resolve("SNAPSHOT_FILES")
                    .resolve(currentScanFolderId)
                    .resolve("feature_points.json")

            featurePointManager.exportFeaturePointFramesAsJson(featurePointsFilePath)

            val depthSource = if (useToFDepth) "ToF" else "ARCore"
            Log.d(TAG, "Captured $depthSource scan: ${capturedFrames.size} frames, ${pointCloud.size} points, ${poseManager.framePoses.size} poses")

            // finishedAt is 0 unless pauseCapturing ran before this call; both times are
            // wall-clock milliseconds.
            ScanResult(
                frames = capturedFrames,
                metadata = metadata,
                barcodes = confirmedBarcodesCopy,
                allPoses = poseManager.framePoses,
                allFeaturePoints = featurePointManager.frames,
                jsonData = ScanResult.ScannerDataJson(
                    tappedPoint = Point3.zero,
                    palletCount = 1
                ),
                estimatedProgress = this@ARCoreScanner.estimatedProgress.value,
                startedAt = this@ARCoreScanner.startCaptureTime,
                finishedAt = this@ARCoreScanner.stopCaptureTime,
            )
        }
    }

    /**
     * Refreshes image metadata orientation and the session's display geometry after a rotation,
     * then asks the preview to lay out and redraw.
     */
    fun updateOrientation() {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
        val display = windowManager.defaultDisplay
        val rotation = display.rotation

        imageCapture.setOrientation(getCurrentOrientationDegrees().toInt())

        configureDisplayGeometry()

        // Force the GLSurfaceView to re-layout + redraw with the new aspect/transform
        val displaySize = Point()
        @Suppress("DEPRECATION")
        display.getSize(displaySize)
        // Posted so that layout and redraw happen on the view's own thread.
        attachedSurfaceView?.post {
            attachedSurfaceView?.requestLayout()
            attachedSurfaceView?.requestRender()
        }
    }

    /**
     * Passes the current rotation and display size to the session; it does nothing when no session
     * exists and ignores all errors.
     */
    private fun configureDisplayGeometry() {
        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
            val display = windowManager.defaultDisplay
            val rotation = display.rotation

            val displaySize = Point()
            @Suppress("DEPRECATION")
            display.getSize(displaySize)
            session?.setDisplayGeometry(rotation, displaySize.x, displaySize.y)
        } catch (e: Exception) { }
    }

    fun setFlashMode(mode: Flashlight.Mode) {
        flashlight.setMode(mode)
    }

    /**
     * Looks up ARCore's active camera id in camera2 and reads FLASH_INFO_AVAILABLE; a missing
     * value or any error counts as no flash.
     */
    private fun flashAvailable(): Boolean {
        val session = this.session ?: return false
        return try {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val characteristics = manager.getCameraCharacteristics(session.cameraConfig.cameraId)
            characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
        } catch (t: Throwable) {
            Log.e(TAG, "flashAvailable: failed to read flash availability for camera ${session.cameraConfig.cameraId}", t)
            false
        }
    }

    /**
     * The result tells the flashlight whether the change took effect; false means no session, no
     * flash hardware or a configure failure.
     */
    internal fun toggleFlashlight(on: Boolean) : Boolean {
        val session = this.session
        if (session == null) {
            Log.w(TAG, "toggleFlashlight(on=$on): no active session, ignoring")
            return false
        }
        if (!flashAvailable()) {
            Log.w(TAG, "toggleFlashlight(on=$on): flash not available for camera ${session.cameraConfig.cameraId}, ignoring")
            return false
        }
        try {
            // The session's current config is changed and applied again, so the depth, focus,
            // plane and light settings from startSession are kept.
            val config: Config = session.config
            config.flashMode = if (on) Config.FlashMode.TORCH else Config.FlashMode.OFF
            session.configure(config)
            Log.d(TAG, "toggleFlashlight(on=$on): configured, session.config.flashMode is now ${session.config.flashMode}")
        } catch (e: Exception) {
            Log.e(TAG, "toggleFlashlight(on=$on): session.configure failed", e)
            return false
        }
        return true
    }

    // region GLSurfaceView.Renderer Implementation
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Runs on the GL thread once the surface exists, so every GL object and the ARCore session
        // are created here rather than in attachPreview.
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f)
        try {
            cameraRenderer = CameraRenderer().apply {
                createOnGlThread()
            }
            // Needs pointsRenderer created by attachPreview; if it is null, the general catch
            // below logs the failure and shows a toast.
            pointsRenderer!!.createOnGlThread(context)
            val currentTextureId = cameraRenderer?.getTextureId() ?: -1
            if (currentTextureId == -1) {
                throw RuntimeException("Failed to create camera texture")
            }

            // The session starts only after the camera texture exists, because startSession binds
            // ARCore's camera image to this texture name.
            startSession(currentTextureId)

        } catch (e: IOException) {
            Log.e(TAG, "Failed to read an asset file", e)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize renderer and ARCore session", e)

            (context as? Activity)?.runOnUiThread {
                Toast.makeText(
                    context,
                    "Failed to initialize camera preview: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The rotation helper gets the new size so that updateSessionIfNeeded can push matching
        // display geometry on the next frame.
        displayRotationHelper.onSurfaceChanged(width, height)
        GLES20.glViewport(0, 0, width, height)
        // Update renderer aspect ratio
        cameraRenderer?.updateViewport(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        if (session == null) return

        // The whole frame runs under the lock that stopSession uses, so the session cannot be
        // paused or closed in the middle of update.
        synchronized(frameInUseLock) {
            displayRotationHelper.updateSessionIfNeeded(session ?: return)
            try {
                // The texture name is set again every frame so that ARCore writes into the texture
                // cameraRenderer draws.
                session!!.setCameraTextureNames(intArrayOf(cameraRenderer?.getTextureId() ?: 0))
                val frame = session!!.update()
                val camera = frame.camera

                // The origin anchor is placed once, on the first tracking frame, and defines the
                // world frame for all depth batches until stopSession.
                if(originAnchor == null && frame.camera.trackingState == TrackingState.TRACKING) {
                    originAnchor = session?.createAnchor(Pose.IDENTITY)
                    Log.d(TAG, "Tracking / placed origin anchor")
                }

                if(!isStabilized() && startCaptureTime != 0L){
                    val timeRemaining = getStabilizationTimeRemaining()
                    Log.d(TAG, "ARCore stabilizing... ${String.format(java.util.Locale.US, "%.1f", timeRemaining)}s remaining")
                }

                // Until the camera tracks, nothing is drawn and no frame data is taken.
                if (camera.trackingState != com.google.ar.core.TrackingState.TRACKING) return

                // Set once, on the first tracking frame; later loss of tracking does not restart
                // stabilization, and only stopSession resets it.
                if (startTrackingTime == 0L) {
                    startTrackingTime = System.currentTimeMillis()
                    Log.d(TAG, "ARCore camera feed initialized (tracking state: TRACKING)")
                }

                val textureSize = session!!.cameraConfig.textureSize

                // Draw camera feed via CameraRenderer
                cameraRenderer?.draw(frame, textureSize.width, textureSize.height)

                // Before stabilization only the camera feed is drawn; points, poses and background
                // work wait.
                if(!isStabilized()) return

                val cameraPose = camera.pose

                // For point-cloud collection, acquire depth and point cloud (and color if scanning)
                val requiresPointcloud = shouldCollectDepth(cameraPose, false, false)

                // During scanning, acquire captureImage for barcode detection, image capture, or YOLO
                val requiresCaptureImage = isCapturing && (barcodeManager.shouldDetect() || imageCapture.shouldCapture() || objectDetectionManager.shouldDetect())

                // The result can be null; everything that needs frame data below checks for that.
                val frameData: FrameData? = FrameData.create(session!!, frame, requiresPointcloud, requiresCaptureImage, true)
                if(frameData != null) {
                    // Every stabilized frame with data adds its pose, whether or not depth is
                    // collected.
                    frameData.cameraPose?.let { cameraPose ->
                        poseManager.addFramePose(cameraPose.toMatrix4x4())
                    }
                }
                if(frameData != null) {
                    frameData.featurePoints?.let { fps ->
                        featurePointManager.addFeaturePoints(fps.values.toList(), frameData.cameraPose.toMatrix4x4(), frameData.timestamp)
                    }
                }

                var containsNewDepthData = false
                // A new depth frame is one whose timestamp differs from the last one seen;
                // repeated timestamps are drawn but never dispatched.
                if(frameData != null && shouldCollectDepth(frameData.cameraPose, false, false)) {
                    containsNewDepthData = frameData.timestamp != depthTimestamp
                    if (containsNewDepthData) {
                        depthTimestamp = frameData.timestamp
                    }
                    frameData.points.rewind()
                    frameData.colors.rewind()

                    // The renderer gets its own copies of points and colors, so it does not share
                    // buffer positions with frameData, which may go to a background task; the
                    // originals are rewound so later readers start at the beginning.
                    val pointsCopy = FloatBuffer.allocate(frameData.points.remaining()).put(frameData.points)
                    pointsCopy.flip()
                    frameData.points.rewind()

                    val colorsCopy = FloatBuffer.allocate(frameData.colors.remaining()).put(frameData.colors)
                    colorsCopy.flip()
                    frameData.colors.rewind()

                    pointsRenderer!!.update(GeometryFrameData(pointsCopy, colorsCopy, frameData.cameraPose))
                }

                // Create matrices
                val projectionMatrix = FloatArray(16)
                // The near plane is at 0.1 and the far plane at 100; points outside that depth
                // range are clipped.
                camera.getProjectionMatrix(projectionMatrix, 0, 0.1f, 100f)
                val viewMatrix = FloatArray(16)
                camera.getViewMatrix(viewMatrix, 0)

                // Draw points using PointsRenderer helper
                pointsRenderer?.draw(viewMatrix, projectionMatrix)

                // Send frameData to background processing without waiting for completion
                if(frameData == null) return

                // The flashlight is given each processed frame's ambient pixel intensity.
                flashlight.trackIntensity(frameData.lightEstimate.pixelIntensity)

                // Dispatch needs new depth data; the shouldCollectDepth call with true is the only
                // place that commits the 330 ms collection timestamp.
                if (isCapturing && containsNewDepthData) {
                    val shouldDetect = barcodeManager.shouldDetect()
                    val shouldCapture = imageCapture.shouldCapture()
                    val shouldCollect = shouldCollectDepth(frameData.cameraPose, true, false)
                    val shouldDetectObjects = objectDetectionManager.shouldDetect()

                    Log.d(TAG, "Throttle check - shouldDetect=$shouldDetect, shouldCapture=$shouldCapture, shouldCollect=$shouldCollect, shouldDetectObjects=$shouldDetectObjects")

                    if(shouldDetect || shouldCapture || shouldCollect || shouldDetectObjects) {
                        Log.d(TAG, "At least one throttle passed - dispatching to processFrameDataAsync")
                        processFrameDataAsync(frameData, shouldDetect, shouldCapture, shouldCollect, shouldDetectObjects)
                    } else {
                        Log.d(TAG, "All throttles failed despite new data - closing frameData")
                    }
                }
            } catch (t: Throwable) {
                // Avoid crashing the GL thread
                Log.e(TAG, "Exception on the OpenGL thread", t)
            }
        }
    }
    // endregion

    // region Observers
    fun observeNewBarcodes() = barcodeManager.newBarcode
    fun observeDetections() = objectDetectionManager.detections
    fun observeDetectorLoadFailed() = objectDetectionManager.detectorLoadFailed

    /** Live estimated progress from [PoseManager]. */
    val estimatedProgress: StateFlow<ProgressEstimate> = poseManager.estimatedProgress

    fun observeDistanceWarning() = shipmentDistancing.distanceWarning
    // endregion

    /**
     * Clean up captured image files.
     */
    fun cleanupCapturedImages() {
        // Passes a count of 3 to image capture's cleanup.
        imageCapture.cleanup(context, 3)
    }

    /**
     * Clean up the snapshot files from disk.
     * This deletes the [currentScanFolderId] subfolder from the snapshot directory,
     * or any other subfolder if a [folderName] is provided
     *
     * @param folderName The folder to clean up, or null to clean up the current scan folder
     */
    fun cleanupSnapshotFiles(folderName: String? = null) {
        // With no name given, the folder of the current or last capture is deleted.
        val folderToCleanup = folderName ?: currentScanFolderId
        SnapshotFiles.deleteSubfolder(folderToCleanup)
    }

    /**
     * Deletes the current capture's snapshot folder and images, then resets capture state, which
     * also pauses capturing.
     */
    fun cleanUpTempFiles(){
        cleanupSnapshotFiles()
        cleanupCapturedImages()

        resetCapturing()
    }
}
