// Stand-in for the AR device: a synthetic scene, a box standing on a floor, seen by a camera walking round it.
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
    val imageWidth: Int = 640,
    val imageHeight: Int = 480,
    val focalLength: Float = 500f,
    val depthWidth: Int = 160,
    val depthHeight: Int = 120,
) {
    val boxMin = floatArrayOf(boxCenterX - boxSize[0] / 2, floorY, boxCenterZ - boxSize[2] / 2)
    val boxMax = floatArrayOf(boxCenterX + boxSize[0] / 2, floorY + boxSize[1], boxCenterZ + boxSize[2] / 2)
    private val target = floatArrayOf(boxCenterX, floorY + boxSize[1] / 2, boxCenterZ)
    private val radius = sqrt(boxCenterX * boxCenterX + boxCenterZ * boxCenterZ)
    private val WALL = 0xCDCDC8

    /** Label modules (true = bar), quiet zones included, from ZXing's Code 128 writer. */
    private val labelModules: BooleanArray? = barcode?.let { value ->
        val matrix = Code128Writer().encode(value, BarcodeFormat.CODE_128, 0, 1)
        BooleanArray(matrix.width) { matrix.get(it, 0) }
    }
    private val labelWidth = 0.6f
    private val labelHeight = 0.2f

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
        val f = focalLength * depthWidth / imageWidth
        val ray = Ray(pose)
        for (v in 0 until depthHeight) for (u in 0 until depthWidth) {
            if (!ray.cast((u - depthWidth / 2f) / f, (depthHeight / 2f - v) / f) || ray.t > 8f) continue
            depth[v * depthWidth + u] = (ray.t * 1000).toInt().toShort()
            confidence[v * depthWidth + u] = 255.toByte()
        }
        return depth to confidence
    }

    /** The camera image as planar YUV 4:2:0 (Y full size; U and V half size each way). */
    fun renderYuv(pose: Pose): Triple<ByteArray, ByteArray, ByteArray> {
        val y = ByteArray(imageWidth * imageHeight)
        val u = ByteArray(imageWidth * imageHeight / 4)
        val v = ByteArray(imageWidth * imageHeight / 4)
        val ray = Ray(pose)
        for (j in 0 until imageHeight) for (i in 0 until imageWidth) {
            val rgb = if (ray.cast((i + 0.5f - imageWidth / 2f) / focalLength, (imageHeight / 2f - j - 0.5f) / focalLength)) colorOf(ray) else WALL
            val r = rgb shr 16 and 0xFF
            val g = rgb shr 8 and 0xFF
            val b = rgb and 0xFF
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

    /** Rays from the camera at [pose]; after a successful cast, t (the depth) and the hit point and face are set. */
    private inner class Ray(pose: Pose) {
        private val o = pose.translation
        private val m = FloatArray(16).also { pose.toMatrix(it, 0) }
        var t = 0f
        var x = 0f
        var y = 0f
        var z = 0f
        var face = -1

        /** Casts the ray through (cx, cy) on the image plane at z = -1: the nearest of box and floor. */
        fun cast(cx: Float, cy: Float): Boolean {
            val dx = m[0] * cx + m[4] * cy - m[8]
            val dy = m[1] * cx + m[5] * cy - m[9]
            val dz = m[2] * cx + m[6] * cy - m[10]
            t = Float.MAX_VALUE
            face = -1
            // The box, by the slab test; faces are 2 * axis, +1 for the max side.
            var near = -Float.MAX_VALUE
            var far = Float.MAX_VALUE
            var nearFace = -1
            var inside = true
            for (a in 0..2) {
                val d = if (a == 0) dx else if (a == 1) dy else dz
                if (d == 0f) { if (o[a] < boxMin[a] || o[a] > boxMax[a]) inside = false; continue }
                val t1 = (boxMin[a] - o[a]) / d
                val t2 = (boxMax[a] - o[a]) / d
                val enter = minOf(t1, t2)
                if (enter > near) { near = enter; nearFace = a * 2 + if (t1 > t2) 1 else 0 }
                far = minOf(far, maxOf(t1, t2))
            }
            if (inside && near <= far && near > 0f) { t = near; face = nearFace }
            // The floor.
            if (dy < 0f) {
                val tf = (floorY - o[1]) / dy
                if (tf > 0f && tf < t) { t = tf; face = -1 }
            }
            if (t == Float.MAX_VALUE) return false
            x = o[0] + dx * t
            y = o[1] + dy * t
            z = o[2] + dz * t
            return true
        }
    }

    /** Cardboard with a fine pattern, the barcode label on the front (+z) face, a checkered floor. */
    private fun colorOf(hit: Ray): Int {
        if (hit.face < 0) {
            val light = (floor(hit.x / 0.1f) + floor(hit.z / 0.1f)).toInt() and 1 == 0
            return if (light) 0x969696 else 0x5F5F5F
        }
        if (hit.face == 5 && labelModules != null) {
            val s = (hit.x - (boxCenterX - labelWidth / 2)) / labelWidth
            val t = (hit.y - (floorY + boxSize[1] / 2 - labelHeight / 2)) / labelHeight
            if (s in 0f..1f && t in 0f..1f) {
                return if (labelModules[(s * labelModules.size).toInt().coerceAtMost(labelModules.size - 1)]) 0x0F0F0F else 0xF5F5F5
            }
        }
        val grain = (floor(hit.x / 0.02f) + floor(hit.y / 0.02f) + floor(hit.z / 0.02f)).toInt() and 1
        return if (grain == 0) 0xB48C5A else 0x967044
    }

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
