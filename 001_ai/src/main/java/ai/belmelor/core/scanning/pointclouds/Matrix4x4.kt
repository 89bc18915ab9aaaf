package ai.belmelor.core.scanning.pointclouds

import ai.belmelor.core.common.extensions.differenceInDistanceAndDegrees
import com.google.ar.core.Pose
import kotlinx.serialization.Serializable
import kotlin.math.sqrt

/**
 * A 4x4 transform stored column-major, as ARCore's Pose.toMatrix writes it: values[12..14] hold
 * the translation.
 */
class Matrix4x4(val values: FloatArray) {

    /** Pose as translation plus rotation quaternion (x, y, z, w). */
    @Serializable
    data class PositionedQuaternion(
        val tx: Float,
        val ty: Float,
        val tz: Float,
        val qx: Float,
        val qy: Float,
        val qz: Float,
        val qw: Float,
    )

    val translation: FloatArray
        get() = floatArrayOf(values[12], values[13], values[14])

    /** Rotation of the upper 3x3 part as a unit quaternion (x, y, z, w). */
    val rotationQuaternion: FloatArray
        get() {
            fun m(row: Int, col: Int) = values[col * 4 + row]
            val trace = m(0, 0) + m(1, 1) + m(2, 2)
            return if (trace > 0f) {
                val s = sqrt(trace + 1f) * 2f
                floatArrayOf((m(2, 1) - m(1, 2)) / s, (m(0, 2) - m(2, 0)) / s, (m(1, 0) - m(0, 1)) / s, 0.25f * s)
            } else if (m(0, 0) > m(1, 1) && m(0, 0) > m(2, 2)) {
                val s = sqrt(1f + m(0, 0) - m(1, 1) - m(2, 2)) * 2f
                floatArrayOf(0.25f * s, (m(0, 1) + m(1, 0)) / s, (m(0, 2) + m(2, 0)) / s, (m(2, 1) - m(1, 2)) / s)
            } else if (m(1, 1) > m(2, 2)) {
                val s = sqrt(1f + m(1, 1) - m(0, 0) - m(2, 2)) * 2f
                floatArrayOf((m(0, 1) + m(1, 0)) / s, 0.25f * s, (m(1, 2) + m(2, 1)) / s, (m(0, 2) - m(2, 0)) / s)
            } else {
                val s = sqrt(1f + m(2, 2) - m(0, 0) - m(1, 1)) * 2f
                floatArrayOf((m(0, 2) + m(2, 0)) / s, (m(1, 2) + m(2, 1)) / s, 0.25f * s, (m(1, 0) - m(0, 1)) / s)
            }
        }

    fun toPositionedQuaternion(): PositionedQuaternion {
        val t = translation
        val q = rotationQuaternion
        return PositionedQuaternion(t[0], t[1], t[2], q[0], q[1], q[2], q[3])
    }

    /** Translation length and rotation angle in degrees from this pose to [other]. */
    fun differenceInDistanceAndDegrees(other: Matrix4x4): Pair<Float, Float> =
        Pose(translation, rotationQuaternion).differenceInDistanceAndDegrees(Pose(other.translation, other.rotationQuaternion))

    override fun equals(other: Any?): Boolean = other is Matrix4x4 && values.contentEquals(other.values)

    override fun hashCode(): Int = values.contentHashCode()

    /** The 16 values in storage order, comma separated. */
    override fun toString(): String = values.joinToString(",")

    companion object {
        val identity = Matrix4x4(floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))

        fun fromFloatArray(array: FloatArray): Matrix4x4 = Matrix4x4(array.copyOf(16))

        /**
         * Solves the 3x3 system A·x = b by Cramer's rule; null when A is (nearly) singular.
         */
        fun solve3x3(
            a00: Double, a01: Double, a02: Double,
            a10: Double, a11: Double, a12: Double,
            a20: Double, a21: Double, a22: Double,
            b0: Double, b1: Double, b2: Double,
        ): Triple<Double, Double, Double>? {
            fun det(m00: Double, m01: Double, m02: Double, m10: Double, m11: Double, m12: Double, m20: Double, m21: Double, m22: Double) =
                m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20) + m02 * (m10 * m21 - m11 * m20)
            val d = det(a00, a01, a02, a10, a11, a12, a20, a21, a22)
            if (kotlin.math.abs(d) < 1e-12) return null
            return Triple(
                det(b0, a01, a02, b1, a11, a12, b2, a21, a22) / d,
                det(a00, b0, a02, a10, b1, a12, a20, b2, a22) / d,
                det(a00, a01, b0, a10, a11, b1, a20, a21, b2) / d,
            )
        }
    }
}
