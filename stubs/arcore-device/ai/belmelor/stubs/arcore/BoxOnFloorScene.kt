// Stand-in for the AR device (issue 12): a synthetic scene, a box standing on a floor, seen by a camera walking round it.
package ai.belmelor.stubs.arcore

import com.google.ar.core.Pose
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A box of [boxSize] (x, height, z; metres) standing on the floor at height [floorY], its centre
 * [boxCenterX], [boxCenterZ] in ARCore world coordinates (y up). The camera starts at the world
 * origin, 1.3 m above the floor, and walks once round the box every [orbitMillis] at a constant
 * radius, always looking at the box centre. The front (+z) face carries a Code 128 label [barcode].
 *
 * Renders what the device's sensors would give: a YUV camera image ([imageWidth] x [imageHeight],
 * focal length [focalLength] px), a raw depth image (millimetres) and its confidence
 * ([depthWidth] x [depthHeight], same field of view), and tracked feature points.
 */
class BoxOnFloorScene(
    val boxSize: FloatArray = floatArrayOf(1.0f, 0.8f, 0.6f),
    val boxCenterX: Float = 0f,
    val boxCenterZ: Float = -1.5f,
    val floorY: Float = -1.3f,
    val orbitMillis: Long = 10_000,
    val barcode: String? = "12345678",
    val imageWidth: Int = 960,
    val imageHeight: Int = 720,
    val focalLength: Float = 750f,
    val depthWidth: Int = 160,
    val depthHeight: Int = 120,
) {
    val boxMin = floatArrayOf(boxCenterX - boxSize[0] / 2, floorY, boxCenterZ - boxSize[2] / 2)
    val boxMax = floatArrayOf(boxCenterX + boxSize[0] / 2, floorY + boxSize[1], boxCenterZ + boxSize[2] / 2)
    private val target = floatArrayOf(boxCenterX, floorY + boxSize[1] / 2, boxCenterZ)
    private val radius = sqrt(boxCenterX * boxCenterX + boxCenterZ * boxCenterZ)

    /** Label modules (true = bar), quiet zones included, from ZXing's Code 128 writer. */
    private val labelModules: BooleanArray? = barcode?.let { value ->
        val matrix = Code128Writer().encode(value, BarcodeFormat.CODE_128, 0, 1)
        BooleanArray(matrix.width) { matrix.get(it, 0) }
    }
    private val labelWidth = 0.45f
    private val labelHeight = 0.15f

    /** Camera pose [elapsedMillis] after the walk started. */
    fun cameraPose(elapsedMillis: Long): Pose {
        val angle = 2 * PI * elapsedMillis / orbitMillis
        val eye = floatArrayOf(
            (boxCenterX + radius * sin(angle)).toFloat(), 0f, (boxCenterZ + radius * cos(angle)).toFloat(),
        )
        // Camera axes: -Z looks at the target, X stays level.
        val back = normalize(floatArrayOf(eye[0] - target[0], eye[1] - target[1], eye[2] - target[2]))
        val right = normalize(cross(floatArrayOf(0f, 1f, 0f), back))
        val up = cross(back, right)
        return Pose(eye, quaternion(right, up, back))
    }

    /** Depth in millimetres (0 = none) and confidence (255 on a surface) for each depth pixel. */
    fun renderDepth(pose: Pose): Pair<ShortArray, ByteArray> {
        val depth = ShortArray(depthWidth * depthHeight)
        val confidence = ByteArray(depthWidth * depthHeight)
        val scale = depthWidth.toFloat() / imageWidth
        for (v in 0 until depthHeight) for (u in 0 until depthWidth) {
            val hit = cast(pose, (u - depthWidth / 2f) / (focalLength * scale), (depthHeight / 2f - v) / (focalLength * scale)) ?: continue
            if (hit.t > 8f) continue
            depth[v * depthWidth + u] = (hit.t * 1000).toInt().toShort()
            confidence[v * depthWidth + u] = 255.toByte()
        }
        return depth to confidence
    }

    /** The camera image as planar YUV 4:2:0 (Y full size; U and V half size each way). */
    fun renderYuv(pose: Pose): Triple<ByteArray, ByteArray, ByteArray> {
        val y = ByteArray(imageWidth * imageHeight)
        val u = ByteArray(imageWidth * imageHeight / 4)
        val v = ByteArray(imageWidth * imageHeight / 4)
        for (j in 0 until imageHeight) for (i in 0 until imageWidth) {
            val hit = cast(pose, (i + 0.5f - imageWidth / 2f) / focalLength, (imageHeight / 2f - j - 0.5f) / focalLength)
            val (r, g, b) = colorOf(hit)
            y[j * imageWidth + i] = (0.299f * r + 0.587f * g + 0.114f * b).toInt().coerceIn(0, 255).toByte()
            if (i % 2 == 0 && j % 2 == 0) {
                val k = (j / 2) * (imageWidth / 2) + i / 2
                u[k] = (-0.169f * r - 0.331f * g + 0.5f * b + 128).toInt().coerceIn(0, 255).toByte()
                v[k] = (0.5f * r - 0.419f * g - 0.081f * b + 128).toInt().coerceIn(0, 255).toByte()
            }
        }
        return Triple(y, u, v)
    }

    /** Box corners and a floor grid, as ARCore reports them: world x, y, z, confidence and a stable id each. */
    fun featurePoints(pose: Pose): Pair<FloatArray, IntArray> {
        val candidates = ArrayList<FloatArray>()
        for (x in 0..1) for (yy in 0..1) for (z in 0..1) {
            candidates += floatArrayOf(if (x == 0) boxMin[0] else boxMax[0], if (yy == 0) boxMin[1] else boxMax[1], if (z == 0) boxMin[2] else boxMax[2])
        }
        for (gx in -4..4) for (gz in -4..4) candidates += floatArrayOf(boxCenterX + gx * 0.5f, floorY, boxCenterZ + gz * 0.5f)
        val inverse = pose.inverse()
        val points = ArrayList<Float>()
        val ids = ArrayList<Int>()
        candidates.forEachIndexed { id, p ->
            val c = inverse.transformPoint(p)
            if (c[2] < -0.1f && kotlin.math.abs(c[0] / -c[2]) < imageWidth / 2f / focalLength && kotlin.math.abs(c[1] / -c[2]) < imageHeight / 2f / focalLength) {
                points += listOf(p[0], p[1], p[2], 0.9f)
                ids += id
            }
        }
        return points.toFloatArray() to ids.toIntArray()
    }

    private class Hit(val t: Float, val point: FloatArray, val onBox: Boolean, val face: Int)

    /** Nearest surface along the camera ray through (x, y) on the image plane at z = -1; t is the depth. */
    private fun cast(pose: Pose, x: Float, y: Float): Hit? {
        val origin = pose.translation
        val dir = pose.rotateVector(floatArrayOf(x, y, -1f))
        var best: Hit? = null
        // The box: slab test.
        var tNear = -Float.MAX_VALUE
        var tFar = Float.MAX_VALUE
        var face = -1
        for (a in 0..2) {
            if (dir[a] == 0f) {
                if (origin[a] < boxMin[a] || origin[a] > boxMax[a]) { tNear = Float.MAX_VALUE; break }
                continue
            }
            var t1 = (boxMin[a] - origin[a]) / dir[a]
            var t2 = (boxMax[a] - origin[a]) / dir[a]
            var f = a * 2
            if (t1 > t2) { val s = t1; t1 = t2; t2 = s; f += 1 }
            if (t1 > tNear) { tNear = t1; face = f }
            if (t2 < tFar) tFar = t2
        }
        if (tNear <= tFar && tNear > 0f) best = Hit(tNear, point(origin, dir, tNear), true, face)
        // The floor.
        if (dir[1] < 0f) {
            val t = (floorY - origin[1]) / dir[1]
            if (t > 0f && (best == null || t < best.t)) best = Hit(t, point(origin, dir, t), false, -1)
        }
        return best
    }

    private fun point(o: FloatArray, d: FloatArray, t: Float) = floatArrayOf(o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t)

    /** Cardboard with a fine pattern, the barcode label on the front face, a checkered floor, a pale wall. */
    private fun colorOf(hit: Hit?): Triple<Int, Int, Int> {
        if (hit == null) return Triple(205, 205, 200)
        val p = hit.point
        if (!hit.onBox) {
            val light = (floor(p[0] / 0.1f) + floor(p[2] / 0.1f)).toInt() and 1 == 0
            return if (light) Triple(150, 150, 150) else Triple(95, 95, 95)
        }
        // Face 5 is +z (the first slab test hit the max side of z).
        if (face5(hit) && labelModules != null) {
            val s = (p[0] - (boxCenterX - labelWidth / 2)) / labelWidth
            val t = (p[1] - (floorY + boxSize[1] / 2 - labelHeight / 2)) / labelHeight
            if (s in 0f..1f && t in 0f..1f) {
                val bar = labelModules[(s * labelModules.size).toInt().coerceAtMost(labelModules.size - 1)]
                return if (bar) Triple(15, 15, 15) else Triple(245, 245, 245)
            }
        }
        val grain = (floor(p[0] / 0.02f) + floor(p[1] / 0.02f) + floor(p[2] / 0.02f)).toInt() and 1
        return if (grain == 0) Triple(180, 140, 90) else Triple(150, 112, 68)
    }

    private fun face5(hit: Hit) = hit.face == 4 && hit.point[2] >= boxMax[2] - 1e-4f

    private fun normalize(v: FloatArray): FloatArray {
        val l = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        return floatArrayOf(v[0] / l, v[1] / l, v[2] / l)
    }

    private fun cross(a: FloatArray, b: FloatArray) =
        floatArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])

    /** Quaternion (x, y, z, w) of the rotation whose columns are the camera axes. */
    private fun quaternion(x: FloatArray, y: FloatArray, z: FloatArray): FloatArray {
        val trace = x[0] + y[1] + z[2]
        return if (trace > 0f) {
            val s = sqrt(trace + 1f) * 2f
            floatArrayOf((y[2] - z[1]) / s, (z[0] - x[2]) / s, (x[1] - y[0]) / s, 0.25f * s)
        } else if (x[0] > y[1] && x[0] > z[2]) {
            val s = sqrt(1f + x[0] - y[1] - z[2]) * 2f
            floatArrayOf(0.25f * s, (y[0] + x[1]) / s, (z[0] + x[2]) / s, (y[2] - z[1]) / s)
        } else if (y[1] > z[2]) {
            val s = sqrt(1f + y[1] - x[0] - z[2]) * 2f
            floatArrayOf((y[0] + x[1]) / s, 0.25f * s, (z[1] + y[2]) / s, (z[0] - x[2]) / s)
        } else {
            val s = sqrt(1f + z[2] - x[0] - y[1]) * 2f
            floatArrayOf((z[0] + x[2]) / s, (z[1] + y[2]) / s, 0.25f * s, (x[1] - y[0]) / s)
        }
    }
}
