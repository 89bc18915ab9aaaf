package ai.belmelor.core.scanning.pointclouds

import kotlin.math.cos
import kotlin.math.sin

/**
 * Unit rotation quaternion (x, y, z, w), as PointCloudBox builds it from an angle in radians about
 * an axis.
 */
data class Quaternion(val x: Float, val y: Float, val z: Float, val w: Float) {

    constructor(angle: Float, axis: Point3) : this(
        axis.normalize().x * sin(angle / 2),
        axis.normalize().y * sin(angle / 2),
        axis.normalize().z * sin(angle / 2),
        cos(angle / 2),
    )

    fun inverse() = Quaternion(-x, -y, -z, w)

    /** Rotates [v] by this quaternion (q·v·q⁻¹). */
    fun act(v: Point3): Point3 {
        // t = 2 * cross(q.xyz, v); v' = v + w * t + cross(q.xyz, t)
        val tx = 2 * (y * v.z - z * v.y)
        val ty = 2 * (z * v.x - x * v.z)
        val tz = 2 * (x * v.y - y * v.x)
        return Point3(
            v.x + w * tx + (y * tz - z * ty),
            v.y + w * ty + (z * tx - x * tz),
            v.z + w * tz + (x * ty - y * tx),
        )
    }
}
