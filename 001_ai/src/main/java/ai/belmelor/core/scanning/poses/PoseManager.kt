/*
 * Tracks camera poses during a scan and turns the captured ones into a progress score for circling
 * an object. Each captured pose triggers updateScanningProgressEstimate, which fits a circle to
 * the poses' first and third translation components, smooths its centre and measures how far the
 * poses sweep around it. The result is published through estimatedProgress. Frame poses are only
 * stored, for CSV export. The pose lists, smoothed centre and published score stay shared across
 * calls until reset clears them.
 */
package ai.belmelor.core.scanning.poses

import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.toDegrees
import ai.belmelor.core.scanning.pointclouds.Matrix4x4
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import okio.FileSystem
import okio.Path
import okio.buffer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

typealias ProgressEstimate = PoseManager.ProgressEstimate
typealias ProgressQuality = PoseManager.ProgressQuality

class PoseManager {

    companion object {
        const val TAG = "PoseManager"
        /**
         * Arc, in degrees, that counts as a full scan; a 315° sweep gives a raw score of 1.
         */
        const val COMPLETE_ARC_DEGREES = 315
        /**
         * Caps the credited arc per captured pose, so 10 poses can earn at most 100° (score about
         * 0.317) however far apart they are.
         */
        const val MAX_ARC_PER_POSE = 10
    }

    enum class ProgressQuality {
        POOR, ADEQUATE, GOOD
    }

    data class ProgressEstimate(
        val score: Float = 0f,
        val quality: ProgressQuality = ProgressQuality.POOR
    ) {
        /**
         * Derives quality from score: 0.3 gives POOR, 0.5 ADEQUATE, and 0.8 or more GOOD. A
         * negative score fails the first range and falls to GOOD. The primary constructor keeps
         * whatever quality it is given.
         */
        constructor(score: Float) : this(
            score = score,
            quality = when (score) {
                in 0f..<POOR_THRESHOLD -> ProgressQuality.POOR
                in POOR_THRESHOLD..<ADEQUATE_THRESHOLD -> ProgressQuality.ADEQUATE
                else -> ProgressQuality.GOOD
            },
        )

        companion object {
            const val POOR_THRESHOLD = 0.4f
            const val ADEQUATE_THRESHOLD = 0.8f }
    }

    /**
     * Poses that feed the progress fit; the public view is read-only but reflects later additions.
     */
    private val _capturedPoses = mutableListOf<TimedPose>()
    val capturedPoses: List<TimedPose>
        get() = _capturedPoses

    /**
     * Poses kept only for exportFrameChangePosesAsCsv; they never affect progress.
     */
    private val _framePoses = mutableListOf<TimedPose>()
    val framePoses: List<TimedPose>
        get() = _framePoses

    /**
     * Starts at score 0 with POOR, and is raised only by updateScanningProgressEstimate until
     * reset.
     */
    private val _estimatedProgress = MutableStateFlow(ProgressEstimate())
    val estimatedProgress = _estimatedProgress.asStateFlow()

    /**
     * Null until the first successful fit; holds the running circle centre between updates.
     */
    private var smoothedCircleX: Float? = null
    private var smoothedCircleY: Float? = null

    fun addCapturedPose(pose: Matrix4x4): Boolean {
        _capturedPoses.add(TimedPose(pose))
        updateScanningProgressEstimate()
        return false
    }

    fun addFramePose(pose: Matrix4x4): Boolean {
        _framePoses.add(TimedPose(pose))
        return true
    }

    fun updateScanningProgressEstimate(): ProgressEstimate {
        // Fewer than three points cannot define a circle; the default estimate is returned but not
        // published.
        if (capturedPoses.size < 3) return ProgressEstimate()

        val x = FloatArray(capturedPoses.size)
        val y = FloatArray(capturedPoses.size)
        for (i in capturedPoses.indices) {
            x[i] = capturedPoses[i].pose.translation[0]
            y[i] = capturedPoses[i].pose.translation[2]
        }

        val (rawCircleX, rawCircleY, _) = fitCircle(x, y)

        // Exponential smoothing with alpha 0.5 halves each jump of the centre: previous 1.0 and
        // raw 2.0 give 1.5. The first fit is taken as is.
        val (circleX, circleY) = smoothedCircleX?.let { prevX ->
            smoothedCircleY?.let { prevY ->
                val alpha = 0.5f
                val smoothedX = prevX + alpha * (rawCircleX - prevX)
                val smoothedY = prevY + alpha * (rawCircleY - prevY)
                smoothedCircleX = smoothedX
                smoothedCircleY = smoothedY
                smoothedX to smoothedY
            }
        } ?: run {
            smoothedCircleX = rawCircleX
            smoothedCircleY = rawCircleY
            rawCircleX to rawCircleY
        }

        // Poses are re-expressed about the smoothed centre so their atan2 angles measure the sweep
        // around it.
        val centeredX = x.map { it - circleX }.toFloatArray()
        val centeredY = y.map { it - circleY }.toFloatArray()

        // The sweep is signed by direction, so abs makes clockwise and counter-clockwise scans
        // score alike.
        val arcAngleRad = abs(calculateArcAngle(centeredX, centeredY))
        val arcAngleDegrees = arcAngleRad.toDouble().toDegrees().toFloat()

        val ratio = COMPLETE_ARC_DEGREES
        val maxArcConstraint = min((capturedPoses.size * MAX_ARC_PER_POSE) / ratio.toFloat(), 1f)
        val rawScore = (arcAngleDegrees / COMPLETE_ARC_DEGREES).coerceIn(0f, 1f)
        val currentScore = min(rawScore, maxArcConstraint)
        // The published score never drops. A worse fit later keeps the best score seen so far.
        val monotonicScore = max(currentScore, _estimatedProgress.value.score)
        _estimatedProgress.value = ProgressEstimate(monotonicScore)
        return _estimatedProgress.value
    }

    /**
     * Algebraic least-squares circle fit. It writes x²+y² = 2ax + 2by + c and solves the normal
     * equations for a, b, c, giving centre (a, b) and radius sqrt(c + a² + b²). Returns centre and
     * radius.
     */
    private fun fitCircle(x: FloatArray, y: FloatArray): Triple<Float, Float, Float> {
        val n = x.size
        if (n < 3) return Triple(0f, 0f, 0f)

        val sumX = x.sum().toDouble()
        val sumY = y.sum().toDouble()
        val sumXX = x.sumOf { (it * it).toDouble() }
        val sumYY = y.sumOf { (it * it).toDouble() }
        val sumXY = (x.indices).sumOf { (x[it] * y[it]).toDouble() }

        var sumZ = 0.0
        var sumXZ = 0.0
        var sumYZ = 0.0

        for (i in x.indices) {
            // z is each point's squared distance from the origin, the left side of the linear
            // model.
            val z = (x[i] * x[i] + y[i] * y[i]).toDouble()
            sumZ += z
            sumXZ += x[i] * z
            sumYZ += y[i] * z
        }

        // Least squares matrix
        val a = arrayOf(
            doubleArrayOf(4 * sumXX, 4 * sumXY, 2 * sumX),
            doubleArrayOf(4 * sumXY, 4 * sumYY, 2 * sumY),
            doubleArrayOf(2 * sumX, 2 * sumY, n.toDouble())
        )
        val b = doubleArrayOf(2 * sumXZ, 2 * sumYZ, sumZ)

        val estimates = Matrix4x4.solve3x3(
            a[0][0], a[0][1], a[0][2],
            a[1][0], a[1][1], a[1][2],
            a[2][0], a[2][1], a[2][2],
            b[0], b[1], b[2]
        )

        // When solve3x3 returns null, the code falls back to the mean of the points with radius 0.
        if (estimates != null) {
            val (aCoeff, bCoeff, dCoeff) = estimates
            val centerX = aCoeff.toFloat()
            val centerY = bCoeff.toFloat()
            val radius = sqrt(dCoeff + centerX * centerX + centerY * centerY).toFloat()
            return Triple(centerX, centerY, radius)
        }

        return Triple((sumX / n).toFloat(), (sumY / n).toFloat(), 0f)
    }

    /**
     * Sums consecutive angle changes rather than subtracting first from last, so sweeps beyond
     * 180° are counted. Each step is wrapped into [-π, π]. For example, 170° then -170° gives
     * -340°, corrected to +20°.
     */
    private fun calculateArcAngle(x: FloatArray, y: FloatArray): Float {
        if (x.size < 2) return 0f

        val angles = x.indices.map { atan2(y[it].toDouble(), x[it].toDouble()).toFloat() }
        var totalAngle = 0f

        for (i in 1 ..< angles.size) {
            var diff = angles[i] - angles[i - 1]
            if (diff > PI) diff -= 2f * PI.toFloat()
            else if (diff < -PI) diff += 2f * PI.toFloat()
            totalAngle += diff
        }
        return totalAngle
    }

    fun logArcVisualization() {
        Log.d(TAG, arcVisualization)
    }

    val arcVisualization: String
        get() {
            if (capturedPoses.size < 3) return "Not enough poses (need 3+)"

            val size = capturedPoses.size
            val x = FloatArray(size) { capturedPoses[it].pose.translation[0] }
            val y = FloatArray(size) { capturedPoses[it].pose.translation[2] }
            // The centre exists only after updateScanningProgressEstimate has run with three or
            // more poses.
            val circleX = smoothedCircleX ?: return "Visualizer waiting for initialization..."
            val circleY = smoothedCircleY ?: return "Visualizer waiting for initialization..."
            // The drawn radius is the root-mean-square distance of the poses from the smoothed
            // centre, not the radius from fitCircle.
            var trueRadiusSq = 0.0
            for (i in x.indices) {
                val dx = (x[i] - circleX).toDouble()
                val dy = (y[i] - circleY).toDouble()
                trueRadiusSq += (dx * dx + dy * dy)
            }
            val radius = sqrt(trueRadiusSq / x.size).toFloat()

            val width = 60
            val height = 20
            val grid = Array(height) { CharArray(width) { ' ' } }

            // Bounds cover both the captured points and the full circle, plus a margin
            val minX = min(x.minOrNull() ?: 0f, circleX - radius) - 0.2f * radius
            val maxX = max(x.maxOrNull() ?: 0f, circleX + radius) + 0.2f * radius
            val minY = min(y.minOrNull() ?: 0f, circleY - radius) - 0.2f * radius
            val maxY = max(y.maxOrNull() ?: 0f, circleY + radius) + 0.2f * radius

            val rangeX = maxX - minX
            val rangeY = maxY - minY

            fun toGridX(wx: Float): Int = ((wx - minX) / rangeX * (width - 1)).toInt().coerceIn(0, width - 1)
            // Row 0 is the top of the text, so the second coordinate is flipped to make larger
            // values appear higher.
            fun toGridY(wy: Float): Int = (height - 1 - (wy - minY) / rangeY * (height - 1)).toInt().coerceIn(0, height - 1)

            // Plot the fitted circle
            val steps = 32
            // The circle is drawn with 32 points, spaced 11.25° apart.
            for (i in 0 until steps) {
                val theta = 2.0 * PI * i / steps
                val px = circleX + radius * cos(theta).toFloat()
                val py = circleY + radius * sin(theta).toFloat()
                val gx = toGridX(px)
                val gy = toGridY(py)
                if (gx in 0..<width && gy in 0..<height) {
                    grid[gy][gx] = '·'
                }
            }

            toGridX(circleX).let { cx -> toGridY(circleY).let { cy -> if (cx in 0..<width && cy in 0..<height) grid[cy][cx] = '⊗'} }
            // Poses are plotted last, so their digits overwrite circle dots and the centre mark.
            // The index is shown modulo 10, so pose 12 appears as 2.
            capturedPoses.forEachIndexed { index, pose ->
                val px = toGridX(pose.pose.translation[0])
                val py = toGridY(pose.pose.translation[2])
                if (px in 0..<width && py in 0..<height) {
                    grid[py][px] = (index % 10).toString()[0]
                }
            }

            val sb = StringBuilder()
            for (row in grid) {
                sb.append('│')
                for (c in row) sb.append(c)
                sb.append("│\n")
            }
            return sb.toString()
        }

    fun exportFrameChangePosesAsCsv(filePath: Path) {
        val header = "t_x,t_y,t_z,q_x,q_y,q_z,q_w,timestamp"
        val content = StringBuilder(header).append("\n")

        // Iterates over a copy, so poses added during the loop are not written.
        val posesCopy = ArrayList(framePoses)
        for (timedPose in posesCopy) {
            val t = timedPose.pose.translation
            val q = timedPose.pose.rotationQuaternion
            content.append("${t[0]},${t[1]},${t[2]},")
                .append("${q[0]},${q[1]},${q[2]},${q[3]},")
                .append("${timedPose.timestamp}")
                .append("\n")
        }

        try {
            // A path with no parent falls back to creating the path itself as a directory.
            val directory = filePath.parent ?: filePath
            FileSystem.SYSTEM.createDirectories(directory)
            FileSystem.SYSTEM.sink(filePath).buffer().use {
                it.writeUtf8(content.toString())
            }

            Log.d(TAG, "Successfully exported ${framePoses.size} poses to: $filePath")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to export poses", e)
        }
    }

    /**
     * Clears both pose lists, the published score and the smoothed centre, so the next fit starts
     * from a raw centre and a score of 0.
     */
    fun reset() {
        _capturedPoses.clear()
        _framePoses.clear()
        _estimatedProgress.value = ProgressEstimate()
        smoothedCircleX = null
        smoothedCircleY = null
    }
}
