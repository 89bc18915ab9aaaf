/*
 * Runs throttled object detection on AR camera frames and publishes the results, each with a 3D
 * position, through a StateFlow. The model load is first tried from a coroutine launched at
 * construction, and detect also calls ensureDetector; the attempt is recorded, so a failed load is
 * not retried and the failure flag stays raised. Each detect run finds boxes on the frame rotated
 * 90 degrees clockwise. It maps each box center back to sensor pixels, unprojects it with the
 * depth buffer and camera pose, then logs per-stage timings. Callers may use shouldDetect to skip
 * frames, and detect repeats the same check itself.
 */
package ai.belmelor.core.scanning.yolo

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.RawDepthData
import ai.belmelor.core.scanning.images.YuvData
import ai.belmelor.core.scanning.pointclouds.PointCloudHelper
import android.content.Context
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Pose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ObjectDetectionManager(context: Context, private val scope: CoroutineScope) {

    private val appContext = context.applicationContext
    private var detector: YoloDetector? = null

    private val _detections = MutableStateFlow<List<Detection>>(emptyList())
    val detections: StateFlow<List<Detection>> = _detections.asStateFlow()

    private val _detectorLoadFailed = MutableStateFlow(false)
    val detectorLoadFailed: StateFlow<Boolean> = _detectorLoadFailed.asStateFlow()

    /**
     * Wall-clock time when the last detect run ended, whether it succeeded or failed; starting at
     * zero lets the first call pass the interval check.
     */
    private var lastDetectFinishedMs = 0L
    private val minIntervalMs = 50L
    /**
     * Set for the length of a detect run, so callers arriving meanwhile get false from
     * shouldDetect.
     */
    @Volatile private var isProcessing = false
    private var detectorLoadAttempted = false

    init {
        scope.launch { ensureDetector() }
    }

    private suspend fun ensureDetector(): YoloDetector? {
        if (detector == null && !detectorLoadAttempted) {
            // Recorded before loading, so a load that throws or yields nothing leaves detector
            // null for good.
            detectorLoadAttempted = true
            detector = try {
                val modelPath = YoloLoader.resolveModelPath("handling-unit")
                YoloDetector(appContext, modelPath)
            } catch (e: Exception) {
                Log.w(TAG, "Could not load handling unit detection model", e)
                null
            }
            if (detector == null) {
                _detectorLoadFailed.value = true
            }
        }
        return detector
    }

    /**
     * Returns true if enough time has passed since the last detection to run another.
     */
    fun shouldDetect(): Boolean {
        if (isProcessing) return false
        // Example: last run ended at 1000 ms and now is 1040 ms, so 40 < 50 gives false; at 1050
        // ms it is true.
        return System.currentTimeMillis() - lastDetectFinishedMs >= minIntervalMs
    }

    /**
     * Runs detection on a AR frame.
     */
    suspend fun detect(
        yuvData: YuvData,
        rawDepthData: RawDepthData,
        cameraPose: Pose,
        intrinsics: CameraIntrinsics
    ): List<Detection> {
        val activeDetector = ensureDetector()
        // If throttled, busy or without a model, this returns the last published list without
        // running the model.
        if (!shouldDetect() || activeDetector == null) return _detections.value
        isProcessing = true
        val tStart = System.nanoTime()
        try {
            val detectedBoxes = activeDetector.detect(
                yuvData, confidenceThreshold = 0.75f, iouThreshold = 0.45f, rotateCwDegrees = 90
            )
            val tAfterDetect = System.nanoTime()

            // Compute 3D position for each detected box at its center point
            val displayWidth = yuvData.height
            val displayHeight = yuvData.width
            // Boxes use the rotated frame, whose width is the sensor height. Each center is mapped
            // back to sensor pixels for unprojection, and the copy keeps the rotated frame size.
            val result = detectedBoxes.map { detection ->
                val (sensorX, sensorY) = displayPointToSensor(
                    detection.boundingBox.centerX(),
                    detection.boundingBox.centerY(),
                    yuvData.width,
                    yuvData.height
                )
                val position = PointCloudHelper.unprojectFromBuffers(
                    sensorX, sensorY,
                    yuvData, rawDepthData, intrinsics, cameraPose
                )
                detection.copy(position = position, imageWidth = displayWidth, imageHeight = displayHeight)
            }

            _detections.value = result
            val tAfterUnproject = System.nanoTime()

            val detectMs = nsToMs(tAfterDetect - tStart)
            val unprojectMs = nsToMs(tAfterUnproject - tAfterDetect)
            val totalMs = nsToMs(tAfterUnproject - tStart)

            // bottleneck names whichever stage took longer.
            Log.d(PERF_TAG, "pipeline detect=${fmt(detectMs)} unproject=${fmt(unprojectMs)} total=${fmt(totalMs)} bottleneck=${maxByMs(
                "detect" to detectMs,
                "unproject" to unprojectMs
            )} boxes=${result.size} frame=${yuvData.width}x${yuvData.height} ")

            return result
        } catch (e: Exception) {
            Log.e(TAG, "Error in detect", e)
            // The published detections keep their previous value here; only the caller gets an
            // empty list.
            return emptyList()
        } finally {
            // Runs after success and failure alike, so an error still starts the 50 ms wait and
            // clears the busy flag.
            lastDetectFinishedMs = System.currentTimeMillis()
            isProcessing = false
        }
    }

    fun clearDetections() {
        _detections.value = emptyList()
        Log.d(TAG, "Cleared all detections")
    }

    fun close() {
        // The field is not reset, so ensureDetector will not load another detector after this.
        detector?.close()
    }

    companion object {
        private const val TAG = "ObjectDetectionManager"
        private const val PERF_TAG = "YoloPerf"
    }
}

/**
 * Undoes the clockwise rotation: display y becomes sensor x, and display x counts back from the
 * sensor height. Both are clamped into the sensor. With a 640x480 sensor, display (100, 200) maps
 * to sensor (200, 380), and display x 0 gives 480, clamped to 479.
 */
private fun displayPointToSensor(
    displayX: Float,
    displayY: Float,
    sensorWidth: Int,
    sensorHeight: Int
): Pair<Int, Int> {
    val sensorX = displayY.toInt().coerceIn(0, sensorWidth - 1)
    val sensorY = (sensorHeight - displayX).toInt().coerceIn(0, sensorHeight - 1)
    return sensorX to sensorY
}

/**
 * Example: 12_500_000 ns gives 12.5, which fmt prints as 12.5ms.
 */
private fun nsToMs(ns: Long): Float = ns / 1_000_000f

private fun fmt(ms: Float): String = "%.1fms".format(ms)

/**
 * Returns "?" only when no stages are passed.
 */
private fun maxByMs(vararg stages: Pair<String, Float>): String =
    stages.maxByOrNull { it.second }?.first ?: "?"
